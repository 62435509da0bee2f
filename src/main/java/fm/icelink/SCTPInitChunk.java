package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

import java.util.ArrayList;

/**
 * An INIT chunk (RFC 4960 3.3.2): initiate tag, advertised receiver window, outbound and inbound
 * stream counts, initial TSN and optional parameters. INIT ACK (3.3.3) has the same layout and
 * extends this class. Parsing follows the upper two bits of each unknown parameter type
 * (3.2.1): 00 stop, 01 stop and report, 10 skip, 11 skip and report.
 */
class SCTPInitChunk extends SCTPControlChunk {

    /**
     * Partial reliability (RFC 3758), announced by a Forward-TSN-Supported parameter.
     */
    static class PartialReliabilityParameters {
        private boolean _supported;

        PartialReliabilityParameters(boolean supported) {
            _supported = supported;
        }

        public boolean getSCTPPartialReliabilitySupportedByThisEndpoint() {
            return _supported;
        }
    }

    /**
     * Authenticated chunks (RFC 4895), announced by a RANDOM parameter (with CHUNKS and
     * HMAC-ALGO). This endpoint does not implement them and never announces them.
     */
    static class AuthenticatedChunksParameters {
        private boolean _supported;

        AuthenticatedChunksParameters(boolean supported) {
            _supported = supported;
        }

        public boolean getSCTPAuthenticatedChunksSupportedByThisEndpoint() {
            return _supported;
        }
    }

    /**
     * Dynamic address reconfiguration (RFC 5061), announced by listing ASCONF and ASCONF-ACK in a
     * Supported Extensions parameter. This endpoint does not implement it and never announces it.
     */
    static class DynamicAddressReconfigurationParameters {
        private boolean _supported;

        DynamicAddressReconfigurationParameters(boolean supported) {
            _supported = supported;
        }

        public boolean getSCTPDynamicAddressReconfigurationSupportedByThisEndpoint() {
            return _supported;
        }
    }

    private long _initiateTag;
    private long _aRwnd;
    private int _numberOfOutboundStreams;
    private int _numberOfInboundStreams;
    private long _initialTSN;
    private SCTPHostNameAddressChunkParameter _hostNameAddress;
    private PartialReliabilityParameters _partialReliability;
    private AuthenticatedChunksParameters _authenticatedChunks;
    private DynamicAddressReconfigurationParameters _dynamicAddressReconfiguration;
    private SCTPStateCookieChunkParameter _stateCookieChunk;
    private SCTPUnrecognizedParameterChunkParameter _unrecognizedParameter;
    private SCTPGenericChunkParameter[] _unrecognizedParameters;

    /**
     * @param stateCookieChunk the cookie (INIT ACK only)
     * @param unrecognizedParameter the report of the INIT's unrecognized parameters (INIT ACK only)
     * @param unrecognizedParameters parameters of a received chunk that must be reported back
     */
    public SCTPInitChunk(long initiateTag, long aRwnd, int numberOfOutboundStreams, int numberOfInboundStreams, long initialTSN, SCTPHostNameAddressChunkParameter hostNameAddress, PartialReliabilityParameters partialReliability, AuthenticatedChunksParameters authenticatedChunks, DynamicAddressReconfigurationParameters dynamicAddressReconfiguration, SCTPStateCookieChunkParameter stateCookieChunk, SCTPUnrecognizedParameterChunkParameter unrecognizedParameter, SCTPGenericChunkParameter[] unrecognizedParameters) {
        _type = SCTPChunkType.getInit();
        // RFC 4960 6.10: INIT never shares a packet with DATA or SACK. INIT ACK inherits this
        // setting.
        _canBundleWithDataAndSACKChunks = false;
        _initiateTag = initiateTag;
        _aRwnd = aRwnd;
        _numberOfOutboundStreams = numberOfOutboundStreams;
        _numberOfInboundStreams = numberOfInboundStreams;
        _initialTSN = initialTSN;
        _hostNameAddress = hostNameAddress;
        _partialReliability = partialReliability;
        _authenticatedChunks = authenticatedChunks;
        _dynamicAddressReconfiguration = dynamicAddressReconfiguration;
        _stateCookieChunk = stateCookieChunk;
        _unrecognizedParameter = unrecognizedParameter;
        _unrecognizedParameters = unrecognizedParameters;
    }

    @Override
    public byte[] getBytes() {
        ByteCollection value = new ByteCollection();
        value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_initiateTag));
        value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_aRwnd));
        value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_numberOfOutboundStreams));
        value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_numberOfInboundStreams));
        value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_initialTSN));
        // Parameters are written in this order: cookie, host name, Forward-TSN-Supported,
        // unrecognized-parameter report. The authenticated-chunk and address-reconfiguration
        // settings are not written.
        if (_stateCookieChunk != null) {
            value.addRange(_stateCookieChunk.getBytes());
        }
        if (_hostNameAddress != null) {
            value.addRange(_hostNameAddress.getBytes());
        }
        // A null or unsupported setting writes nothing.
        if (_partialReliability != null && _partialReliability.getSCTPPartialReliabilitySupportedByThisEndpoint()) {
            value.addRange(new SCTPForwardTSNSupportedChunkParameter().getBytes());
        }
        if (_unrecognizedParameter != null) {
            value.addRange(_unrecognizedParameter.getBytes());
        }
        return getBytes(0, value.toArray());
    }

    public static SCTPInitChunk parseBytes(byte[] value) throws Exception {
        checkLength(value);
        // The optional fields start null, and parseParameters sets only those present. A missing
        // option therefore reads as null, not as an unsupported instance.
        SCTPInitChunk chunk = new SCTPInitChunk(BitAssistant.toLongFromIntegerNetwork(value, 0), BitAssistant.toLongFromIntegerNetwork(value, 4), BitAssistant.toIntegerFromShortNetwork(value, 8), BitAssistant.toIntegerFromShortNetwork(value, 10), BitAssistant.toLongFromIntegerNetwork(value, 12), null, null, null, null, null, null, null);
        chunk.parseParameters(value);
        return chunk;
    }

    protected static void checkLength(byte[] value) throws Exception {
        // 16 fixed bytes: initiate tag 4, a_rwnd 4, outbound streams 2, inbound streams 2, initial
        // TSN 4.
        if (value.length < 16) {
            throw new Exception("SCTP: INIT or INIT ACK chunk too short.");
        }
    }

    /**
     * Reads the optional parameters that follow the 16 fixed bytes.
     */
    protected void parseParameters(byte[] value) throws Exception {
        ArrayList<SCTPGenericChunkParameter> unrecognized = new ArrayList<SCTPGenericChunkParameter>();
        IntegerHolder offsetPlus = new IntegerHolder(0);
        int offset = 16;
        boolean stop = false;
        // Fewer than 4 remaining bytes cannot hold a parameter header and are ignored.
        while (!stop && offset + 4 <= value.length) {
            int type = BitAssistant.toIntegerFromShortNetwork(value, offset);
            int length = BitAssistant.toIntegerFromShortNetwork(value, offset + 2);
            // A length under 4 would never advance the offset, and a length past the end would
            // read beyond the chunk.
            if (length < 4 || offset + length > value.length) {
                throw new Exception("SCTP: malformed INIT parameter.");
            }
            byte[] parameter = BitAssistant.subArray(value, offset, length);
            // The types are 7 State Cookie, 11 Host Name Address, 0xC000 Forward-TSN-Supported,
            // 0x8002 RANDOM and 0x8008 Supported Extensions. A repeated parameter replaces the
            // earlier one.
            if (type == 7) {
                _stateCookieChunk = SCTPStateCookieChunkParameter.parseBytes(parameter, offsetPlus);
            } else if (type == 11) {
                _hostNameAddress = SCTPHostNameAddressChunkParameter.parseBytes(parameter, offsetPlus);
            } else if (type == 0xC000) {
                _partialReliability = new PartialReliabilityParameters(true);
            } else if (type == 0x8002) {
                _authenticatedChunks = new AuthenticatedChunksParameters(true);
            } else if (type == 0x8008) {
                boolean asconf = false;
                boolean asconfAck = false;
                // Scans the chunk types listed after the 4-byte header. Reconfiguration counts as
                // supported only when both ASCONF (0xC1) and ASCONF-ACK (0x80) are listed.
                for (int i = 4; i < length; i++) {
                    asconf |= (parameter[i] & 0xFF) == 0xC1;
                    asconfAck |= (parameter[i] & 0xFF) == 0x80;
                }
                _dynamicAddressReconfiguration = new DynamicAddressReconfigurationParameters(asconf && asconfAck);
            } else if (type != 5 && type != 6 && type != 8 && type != 9 && type != 12 && type != 0x8000 && type != 0x8003 && type != 0x8004) {
                // not one of the parameters of RFC 4960 or of the extensions above
                if ((type & 0x4000) != 0) {
                    // With bit 0x4000 set, the parameter is kept to be reported back to the
                    // sender.
                    unrecognized.add(SCTPGenericChunkParameter.parseBytes(parameter, offsetPlus));
                }
                // With bit 0x8000 clear, parsing stops after this parameter. So 0x4005 is reported
                // and stops, 0x8005 is skipped silently, and 0xC005 is skipped and reported.
                stop = (type & 0x8000) == 0;
            }
            // offsetPlus does not advance the loop. The length is rounded up to 4, so a length of
            // 5 advances 8, and an unpadded last parameter ends the loop.
            offset += (length + 3) & ~3;
        }
        // After parsing this is always an array, empty when nothing must be reported. It is null
        // only for chunks built with null.
        _unrecognizedParameters = unrecognized.toArray(new SCTPGenericChunkParameter[0]);
    }

    public long getInitiateTag() {
        return _initiateTag;
    }

    public long getA_RWND() {
        return _aRwnd;
    }

    /**
     * The number of inbound streams the sender allows.
     */
    public int getMIS() {
        return _numberOfInboundStreams;
    }

    /**
     * The initial TSN.
     */
    public long getITSN() {
        return _initialTSN;
    }

    public PartialReliabilityParameters getSCTPPartialReliabilityParameters() {
        return _partialReliability;
    }

    public AuthenticatedChunksParameters getAuthenticatedChunksParameters() {
        return _authenticatedChunks;
    }

    public DynamicAddressReconfigurationParameters getSCTPDynamicAddressReconfigurationParameters() {
        return _dynamicAddressReconfiguration;
    }

    /**
     * The state cookie; INIT ACK only.
     */
    public SCTPStateCookieChunkParameter getStateCookieChunk() {
        return _stateCookieChunk;
    }

    /**
     * Parameters the sender must hear were not recognized (type bit 0x4000 set).
     */
    public SCTPGenericChunkParameter[] getUnrecognizedParametersThatNeedToBeReportedBackToSender() {
        return _unrecognizedParameters;
    }
}
