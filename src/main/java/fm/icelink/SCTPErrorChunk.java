/*
 * An ERROR chunk whose value is its causes in array order; SCTPAbortChunk reuses getCausesBytes
 * with its own type and flag.
 */
package fm.icelink;

import fm.ByteCollection;

/**
 * An ERROR chunk (RFC 4960 3.3.10): one or more error causes. ABORT has the same body.
 */
class SCTPErrorChunk extends SCTPControlChunk {

    private SCTPErrorCause[] _errorCauses;

    public SCTPErrorChunk(SCTPErrorCause[] errorCauses) {
        _type = SCTPChunkType.getError();
        _errorCauses = errorCauses;
    }

    public SCTPErrorCause[] getErrorCauses() {
        return _errorCauses;
    }

    /**
     * Each cause pads itself to 4 bytes, so causes sit back to back; an empty array gives an empty
     * value.
     */
    protected byte[] getCausesBytes() {
        ByteCollection value = new ByteCollection();
        for (SCTPErrorCause cause : _errorCauses) {
            value.addRange(cause.getBytes());
        }
        return value.toArray();
    }

    @Override
    public byte[] getBytes() {
        return getBytes(0, getCausesBytes());
    }
}
