package fm;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs a callback with its state once, after a timeout, unless stopped first.
 */
public class TimeoutTimer {
    /**
     * Shared by all timers; daemon threads do not keep the program running.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4, new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "TimeoutTimer");
            thread.setDaemon(true);
            return thread;
        }
    });

    private SingleAction<Object> callback;
    private Object state;
    private ScheduledFuture<?> future;
    /**
     * Claimed once by whichever of the callback or stop comes first; the other then does nothing.
     */
    private boolean started;

    public TimeoutTimer(SingleAction<Object> callback, Object state) {
        this.callback = callback;
        this.state = state;
    }

    /**
     * Starts the timer; the callback runs after the timeout in milliseconds.
     */
    public synchronized void start(int timeout) {
        future = scheduler.schedule(new Runnable() {
            public void run() {
                synchronized (TimeoutTimer.this) {
                    if (started) {
                        return;
                    }
                    started = true;
                }
                // Invoked outside the lock, so stop may be called meanwhile; it then returns
                // false.
                callback.invoke(state);
            }
        }, timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the timer. Returns true when the callback had not yet started and now never will.
     */
    public synchronized boolean stop() {
        // False before start, once the callback has begun, or after an earlier stop.
        if (future == null || started) {
            return false;
        }
        started = true;
        // The started flag already stops a late run, so the task is not interrupted.
        future.cancel(false);
        return true;
    }
}
