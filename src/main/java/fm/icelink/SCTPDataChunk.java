package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * A DATA chunk (RFC 4960 3.3.1): flags U (unordered), B (first fragment) and E (last fragment),
 * TSN, stream identifier, stream sequence number, payload protocol identifier and user data.
 * Also holds what ICESctpManager tracks per chunk while it is queued.
 */
class SCTPDataChunk extends SCTPChunk {

    private boolean _unordered;
    private boolean _beginning;
    private boolean _ending;
    /**
     * The TSN and the payload protocol identifier are 32-bit unsigned values held in longs.
     */
    private long _tsn;
    private int _streamIdentifier;
    private int _streamSequenceNumber;
    private long _payloadProtocolIdentifier;
    private byte[] _userData;

    /**
     * getBytes never writes the fields below. They only track the chunk while it is queued and
     * start as false, null and -1.
     */
    private boolean _acked;
    private boolean _raised;
    private SendSCTPArgs _sendArgs;
    private long _transmissionTime = -1;

    public SCTPDataChunk(boolean unordered, boolean beginning, boolean ending, long tsn, int streamIdentifier, int streamSequenceNumber, long payloadProtocolIdentifier, byte[] userData) {
        _type = SCTPChunkType.getData();
        _unordered = unordered;
        _beginning = beginning;
        _ending = ending;
        _tsn = tsn;
        _streamIdentifier = streamIdentifier;
        _streamSequenceNumber = streamSequenceNumber;
        _payloadProtocolIdentifier = payloadProtocolIdentifier;
        _userData = userData;
    }

    @Override
    public byte[] getBytes() {
        // 12 fixed bytes come before the data: TSN 4, stream 2, SSN 2 and payload protocol
        // identifier 4. So 100 bytes of data give a chunk length of 116.
        ByteCollection value = new ByteCollection();
        value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_tsn));
        value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_streamIdentifier));
        value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_streamSequenceNumber));
        value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_payloadProtocolIdentifier));
        value.addRange(_userData);
        // Flag bits are U 4, B 2 and E 1. A whole ordered message has B and E set, giving 3; a
        // middle fragment of an ordered message gives 0.
        return getBytes((_unordered ? 4 : 0) | (_beginning ? 2 : 0) | (_ending ? 1 : 0), value.toArray());
    }

    /**
     * Parses the value of a DATA chunk (after type, flags and length).
     */
    public static SCTPDataChunk parseBytes(int flags, byte[] value) throws Exception {
        // Fewer than 12 bytes cannot hold the fixed fields; exactly 12 bytes gives empty user
        // data.
        if (value.length < 12) {
            throw new Exception("SCTP: DATA chunk too short.");
        }
        return new SCTPDataChunk((flags & 4) != 0, (flags & 2) != 0, (flags & 1) != 0, BitAssistant.toLongFromIntegerNetwork(value, 0), BitAssistant.toIntegerFromShortNetwork(value, 4), BitAssistant.toIntegerFromShortNetwork(value, 6), BitAssistant.toLongFromIntegerNetwork(value, 8), BitAssistant.subArray(value, 12));
    }

    public boolean getUnordered() {
        return _unordered;
    }

    public boolean getBeginning() {
        return _beginning;
    }

    public boolean getEnding() {
        return _ending;
    }

    public long getTSN() {
        return _tsn;
    }

    public int getStreamIdentifier() {
        return _streamIdentifier;
    }

    public int getStreamSequenceNumber() {
        return _streamSequenceNumber;
    }

    public long getPayloadProtocolIdentifier() {
        return _payloadProtocolIdentifier;
    }

    public byte[] getUserData() {
        return _userData;
    }

    /**
     * Whether the peer reported this chunk in a gap ack block of its latest SACK.
     */
    public boolean getAcked() {
        return _acked;
    }

    public void setAcked(boolean value) {
        _acked = value;
    }

    /**
     * Whether the message this received chunk belongs to has been handed to the application.
     */
    public boolean getRaised() {
        return _raised;
    }

    public void setRaised(boolean value) {
        _raised = value;
    }

    /**
     * The send request whose success or failure is raised when the last fragment is acknowledged
     * or dropped.
     */
    public SendSCTPArgs getSendArgs() {
        return _sendArgs;
    }

    public void setSendArgs(SendSCTPArgs value) {
        _sendArgs = value;
    }

    /**
     * When the chunk was last sent, in milliseconds; -1 until it is sent.
     */
    public long getTransmissionTime() {
        return _transmissionTime;
    }

    public void setTransmissionTime(long value) {
        _transmissionTime = value;
    }
}
