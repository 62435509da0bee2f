/*
 * Writes and parses this cause as a 4-byte cause header followed by the reported parameters back
 * to back, each read or written through SCTPGenericChunkParameter.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

import java.util.ArrayList;

/**
 * Unrecognized Parameters (RFC 4960 3.3.10.8, cause 8): the parameters of an INIT ACK this
 * endpoint did not recognize, copied whole; sent in an ERROR chunk alongside the COOKIE ECHO.
 */
class SCTPUnrecognizedParameters extends SCTPErrorCause {

    private SCTPGenericChunkParameter[] _unrecognizedParameters;

    public SCTPUnrecognizedParameters(SCTPGenericChunkParameter[] unrecognizedParameters) {
        _causeCode = SCTPErrorCauseCode._unrecognizedParameters;
        _unrecognizedParameters = unrecognizedParameters;
    }

    @Override
    public byte[] getBytes() {
        ByteCollection parameters = new ByteCollection();
        for (SCTPGenericChunkParameter parameter : _unrecognizedParameters) {
            parameters.addRange(parameter.getBytes());
        }
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_causeCode));
        // The length is the header plus the joined parameter bytes; this method adds no padding of
        // its own.
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(4 + parameters.getCount()));
        bytes.addRange(parameters.toArray());
        return bytes.toArray();
    }

    public static SCTPUnrecognizedParameters parseBytes(byte[] value, IntegerHolder offsetPlus) {
        ArrayList<SCTPGenericChunkParameter> parameters = new ArrayList<SCTPGenericChunkParameter>();
        IntegerHolder parameterLength = new IntegerHolder(0);
        // Parsing starts past the cause code and length, and each pass reads one parameter from
        // the rest of value.
        int offset = 4;
        while (offset + 4 <= value.length) {
            parameters.add(SCTPGenericChunkParameter.parseBytes(BitAssistant.subArray(value, offset), parameterLength));
            // The reported length is rounded up to a multiple of 4 to skip padding, so a length of
            // 5 moves offset by 8.
            offset += (parameterLength.getValue() + 3) & ~3;
        }
        // The whole value is reported as consumed, including any trailing bytes shorter than a
        // parameter header.
        offsetPlus.setValue(value.length);
        return new SCTPUnrecognizedParameters(parameters.toArray(new SCTPGenericChunkParameter[0]));
    }
}
