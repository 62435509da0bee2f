package fm;

/**
 * Raises an exception from a callback on another thread, so that it does not unwind the caller
 * that raised the event.
 */
public class AsyncException {

    public static void asyncThrow(final Exception exception, final String source) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Thrown on the new thread, this reaches that thread's uncaught-exception handler
                // while the caller carries on. As a daemon, the thread does not keep the JVM
                // running.
                throw new RuntimeException("Unhandled exception in " + source + ".", exception);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
