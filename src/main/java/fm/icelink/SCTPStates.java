package fm.icelink;

/**
 * The association states of RFC 4960 section 4, as the ints ICESctpManager uses.
 */
class SCTPStates {
    /**
     * Numbered from 1; no state has the value 0.
     */
    public static final int CLOSED = 1;
    public static final int COOKIE_WAIT = 2;
    public static final int COOKIE_ECHOED = 3;
    public static final int ESTABLISHED = 4;
    public static final int SHUTDOWN_PENDING = 5;
    public static final int SHUTDOWN_SENT = 6;
    public static final int SHUTDOWN_RECEIVED = 7;
    public static final int SHUTDOWN_ACK_SENT = 8;

    /**
     * DATA goes out once established, and while a shutdown waits for outstanding data
     * (RFC 4960 9.2: SHUTDOWN-PENDING and SHUTDOWN-RECEIVED still send queued DATA).
     */
    public static boolean canSendDataChunksInState(int state) {
        // Every other state, including COOKIE_ECHOED and SHUTDOWN_SENT, returns false.
        return state == ESTABLISHED || state == SHUTDOWN_PENDING || state == SHUTDOWN_RECEIVED;
    }
}
