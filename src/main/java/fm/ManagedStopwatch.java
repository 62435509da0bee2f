package fm;

/**
 * Measures elapsed time in ticks of getFrequency() a second.
 */
public class ManagedStopwatch {
    private long startNanos;
    private long elapsedNanos;
    private boolean running;

    public static long getFrequency() {
        return 1000000000L;
    }

    public void start() {
        if (!running) {
            startNanos = System.nanoTime();
            running = true;
        }
    }

    public void stop() {
        if (running) {
            elapsedNanos += System.nanoTime() - startNanos;
            running = false;
        }
    }

    public long getElapsedTicks() {
        return running ? elapsedNanos + System.nanoTime() - startNanos : elapsedNanos;
    }
}
