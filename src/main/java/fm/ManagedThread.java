package fm;

/**
 * A thread that runs a callback once, handing it the thread so that a loop can sleep and read
 * the state it was given.
 */
public class ManagedThread {
    private Thread thread;
    private Object state;

    public ManagedThread(final SingleAction<ManagedThread> callback) {
        final ManagedThread self = this;
        thread = new Thread(new Runnable() {
            public void run() {
                callback.invoke(self);
            }
        });
    }

    public ManagedThread(SingleAction<ManagedThread> callback, boolean isBackground) {
        this(callback);
        setIsBackground(isBackground);
    }

    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }

    public void setIsBackground(boolean isBackground) {
        thread.setDaemon(isBackground);
    }

    public void start() {
        thread.start();
    }

    /**
     * Marks the start of one pass of a loop.
     */
    public void loopBegin() {
    }

    /**
     * Marks the end of one pass of a loop; lets other threads run.
     */
    public void loopEnd() {
        Thread.yield();
    }

    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
