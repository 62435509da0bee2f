/*
 * Builds and parses INIT ACK chunks by reusing the INIT layout and parameter parsing with a
 * different type code. Parsing rejects an INIT ACK that has no State Cookie parameter, since the
 * COOKIE ECHO must return it.
 */
package fm.icelink;

import fm.BitAssistant;

/**
 * An INIT ACK chunk (RFC 4960 3.3.3): the INIT layout with the mandatory State Cookie.
 */
class SCTPInitAckChunk extends SCTPInitChunk {

    public SCTPInitAckChunk(long initiateTag, long aRwnd, int numberOfOutboundStreams, int numberOfInboundStreams, long initialTSN, SCTPStateCookieChunkParameter stateCookieChunk, SCTPHostNameAddressChunkParameter hostNameAddress, PartialReliabilityParameters partialReliability, SCTPUnrecognizedParameterChunkParameter unrecognizedParameter) {
        // Null for authenticated chunks, address reconfiguration and the unrecognized list, so
        // getBytes writes only the cookie, host name, Forward-TSN-Supported and the report; the
        // INIT type that super sets is replaced next.
        super(initiateTag, aRwnd, numberOfOutboundStreams, numberOfInboundStreams, initialTSN, hostNameAddress, partialReliability, null, null, stateCookieChunk, unrecognizedParameter, null);
        _type = SCTPChunkType.getInitAck();
    }

    public static SCTPInitAckChunk parseBytes(byte[] value) throws Exception {
        checkLength(value);
        SCTPInitAckChunk chunk = new SCTPInitAckChunk(BitAssistant.toLongFromIntegerNetwork(value, 0), BitAssistant.toLongFromIntegerNetwork(value, 4), BitAssistant.toIntegerFromShortNetwork(value, 8), BitAssistant.toIntegerFromShortNetwork(value, 10), BitAssistant.toLongFromIntegerNetwork(value, 12), null, null, null, null);
        chunk.parseParameters(value);
        if (chunk.getStateCookieChunk() == null) {
            throw new Exception("SCTP: INIT ACK without a state cookie.");
        }
        return chunk;
    }
}
