package fm.icelink;

/**
 * An ABORT chunk (RFC 4960 3.3.7): error causes, and the T flag (bit 0) set when the sender
 * used the receiver's own verification tag because it had none for the association.
 */
class SCTPAbortChunk extends SCTPErrorChunk {

    private int _flags;

    SCTPAbortChunk(int flags, SCTPErrorCause[] errorCauses) {
        super(errorCauses);
        _type = SCTPChunkType.getAbort();
        _flags = flags;
    }

    @Override
    public byte[] getBytes() {
        // Only the T bit is kept; the other seven flag bits go out as zero.
        return getBytes(_flags & 1, getCausesBytes());
    }
}
