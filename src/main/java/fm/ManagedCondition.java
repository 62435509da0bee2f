package fm;

/**
 * A condition to wait on and to wake. The caller holds the object's monitor for both.
 */
public class ManagedCondition {

    /**
     * Waits until pulsed or until the timeout in milliseconds passes.
     */
    public void halt(int milliseconds) throws InterruptedException {
        wait(milliseconds);
    }

    /**
     * Wakes one waiting thread.
     */
    public void pulse() {
        notify();
    }
}
