/*
 * Maps each chunk type this endpoint knows to the code in a chunk's first byte; constructors store
 * it in _type, which SCTPChunk.getBytes writes.
 */
package fm.icelink;

/**
 * The chunk type codes of RFC 4960 section 3.2 that this endpoint knows.
 */
class SCTPChunkType {
    public static int getData() {
        return 0;
    }

    public static int getInit() {
        return 1;
    }

    public static int getInitAck() {
        return 2;
    }

    public static int getSack() {
        return 3;
    }

    public static int getHeartbeat() {
        return 4;
    }

    public static int getHeartbeatAck() {
        return 5;
    }

    public static int getAbort() {
        return 6;
    }

    /**
     * Codes 7 and 8 have no entry, so this class names no chunk for them.
     */
    public static int getError() {
        return 9;
    }

    public static int getCookieEcho() {
        return 10;
    }

    public static int getCookieAck() {
        return 11;
    }
}
