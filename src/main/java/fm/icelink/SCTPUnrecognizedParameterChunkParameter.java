package fm.icelink;

import fm.ByteCollection;

/**
 * Unrecognized Parameter (RFC 4960 3.3.3, type 8): reports in an INIT ACK the INIT parameters
 * this endpoint did not recognize and whose type asks for a report. Each one is copied whole
 * into its own type 8 parameter.
 */
class SCTPUnrecognizedParameterChunkParameter extends SCTPTLVParameter {

    private SCTPGenericChunkParameter[] _unrecognizedParameters;

    public SCTPUnrecognizedParameterChunkParameter(SCTPGenericChunkParameter[] unrecognizedParameters) {
        _chunkParameterType = 8;
        _unrecognizedParameters = unrecognizedParameters;
    }

    @Override
    public byte[] getBytes() {
        ByteCollection bytes = new ByteCollection();
        // Each parameter is wrapped in its own padded type 8 parameter; an empty array writes
        // nothing.
        for (SCTPGenericChunkParameter parameter : _unrecognizedParameters) {
            bytes.addRange(getBytes(parameter.getBytes()));
        }
        return bytes.toArray();
    }
}
