/*
 * Builds and reads STUN wire messages. Subclasses fix the method through their type, and the
 * constructor fixes the class and transaction id. The typed getters and setters fill one attribute
 * map, which getBytes walks to write the header, the ordinary attributes, and then the integrity
 * and fingerprint attributes, patching the length field before each of those two is signed.
 * parseBytes runs the other way: it checks the header, builds the matching subclass through
 * create, reads attributes through STUNAttribute.fromTypeAndValue, hands MESSAGE-INTEGRITY its
 * signed bytes and checks FINGERPRINT. Framing failures return null, while attribute readers can
 * throw on malformed values.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.Crypto;
import fm.IntegerHolder;

import java.util.LinkedHashMap;

/**
 * A STUN message (RFC 5389 section 6): a 20-byte header (type, length, magic cookie, 96-bit
 * transaction id) and attributes padded to 4 bytes. The class is the message type; the method
 * comes from the subclass. Attributes are kept one of each kind, in the order first set;
 * MESSAGE-INTEGRITY and then FINGERPRINT are always written last.
 */
abstract class STUNMessage {

    /**
     * Written at header bytes 4 to 7 by getBytes and required there by parseBytes; the address
     * attributes also XOR ports and addresses with it.
     */
    static final int MAGIC_COOKIE = 0x2112A442;

    /**
     * getBytes interleaves these method numbers with the two class bits, and parseBytes takes them
     * back out; adding a method means updating getMethod, create and these constants together.
     */
    private static final int BINDING = 0x001;
    private static final int ALLOCATE = 0x003;
    private static final int REFRESH = 0x004;
    private static final int SEND = 0x006;
    private static final int DATA = 0x007;
    private static final int CREATE_PERMISSION = 0x008;
    private static final int CONNECT = 0x00A;
    private static final int CONNECTION_BIND = 0x00B;

    private STUNMessageType _messageType;
    private byte[] _transactionId;
    /**
     * Keyed by attribute class, so at most one attribute of each kind is held. Putting an existing
     * key replaces the value but keeps the first position, because LinkedHashMap keeps insertion
     * order on a re-put; getBytes writes in that order.
     */
    private LinkedHashMap<Class<?>, STUNAttribute> _attributes = new LinkedHashMap<Class<?>, STUNAttribute>();

    /**
     * @param transactionId 12 bytes; see generateTransactionId.
     */
    public STUNMessage(final STUNMessageType messageType, final byte[] transactionId) throws Exception {
        // getBytes copies the id straight into header bytes 8 to 19 without checking it, so the
        // length is enforced here.
        if (transactionId == null || transactionId.length != 12) {
            throw new Exception("Transaction ID must be 12 bytes.");
        }
        _messageType = messageType;
        _transactionId = transactionId;
    }

    /**
     * Creates a random 96-bit transaction id.
     */
    public static byte[] generateTransactionId() {
        // Requests get a fresh random id here; response constructors take the request's id
        // instead.
        return Crypto.secureRandom(12);
    }

    public STUNMessageType getMessageType() {
        return _messageType;
    }

    public byte[] getTransactionId() {
        return _transactionId;
    }

    /**
     * Each getter returns null when that attribute is absent, and each setter goes through
     * setAttribute, so passing null removes the attribute.
     */
    public STUNMappedAddressAttribute getMappedAddress() {
        return (STUNMappedAddressAttribute)_attributes.get(STUNMappedAddressAttribute.class);
    }

    public void setMappedAddress(STUNMappedAddressAttribute value) {
        setAttribute(STUNMappedAddressAttribute.class, value);
    }

    public STUNXorMappedAddressAttribute getXorMappedAddress() {
        return (STUNXorMappedAddressAttribute)_attributes.get(STUNXorMappedAddressAttribute.class);
    }

    public void setXorMappedAddress(STUNXorMappedAddressAttribute value) {
        setAttribute(STUNXorMappedAddressAttribute.class, value);
    }

    public STUNXorPeerAddressAttribute getXorPeerAddress() {
        return (STUNXorPeerAddressAttribute)_attributes.get(STUNXorPeerAddressAttribute.class);
    }

    public void setXorPeerAddress(STUNXorPeerAddressAttribute value) {
        setAttribute(STUNXorPeerAddressAttribute.class, value);
    }

    public STUNXorRelayedAddressAttribute getXorRelayedAddress() {
        return (STUNXorRelayedAddressAttribute)_attributes.get(STUNXorRelayedAddressAttribute.class);
    }

    public void setXorRelayedAddress(STUNXorRelayedAddressAttribute value) {
        setAttribute(STUNXorRelayedAddressAttribute.class, value);
    }

    public STUNAlternateServerAttribute getAlternateServer() {
        return (STUNAlternateServerAttribute)_attributes.get(STUNAlternateServerAttribute.class);
    }

    public void setAlternateServer(STUNAlternateServerAttribute value) {
        setAttribute(STUNAlternateServerAttribute.class, value);
    }

    public STUNUsernameAttribute getUsername() {
        return (STUNUsernameAttribute)_attributes.get(STUNUsernameAttribute.class);
    }

    public void setUsername(STUNUsernameAttribute value) {
        setAttribute(STUNUsernameAttribute.class, value);
    }

    public STUNRealmAttribute getRealm() {
        return (STUNRealmAttribute)_attributes.get(STUNRealmAttribute.class);
    }

    public void setRealm(STUNRealmAttribute value) {
        setAttribute(STUNRealmAttribute.class, value);
    }

    public STUNNonceAttribute getNonce() {
        return (STUNNonceAttribute)_attributes.get(STUNNonceAttribute.class);
    }

    public void setNonce(STUNNonceAttribute value) {
        setAttribute(STUNNonceAttribute.class, value);
    }

    public STUNErrorCodeAttribute getErrorCode() {
        return (STUNErrorCodeAttribute)_attributes.get(STUNErrorCodeAttribute.class);
    }

    public void setErrorCode(STUNErrorCodeAttribute value) {
        setAttribute(STUNErrorCodeAttribute.class, value);
    }

    public STUNLifetimeAttribute getLifetime() {
        return (STUNLifetimeAttribute)_attributes.get(STUNLifetimeAttribute.class);
    }

    public void setLifetime(STUNLifetimeAttribute value) {
        setAttribute(STUNLifetimeAttribute.class, value);
    }

    public STUNRequestedTransportAttribute getRequestedTransport() {
        return (STUNRequestedTransportAttribute)_attributes.get(STUNRequestedTransportAttribute.class);
    }

    public void setRequestedTransport(STUNRequestedTransportAttribute value) {
        setAttribute(STUNRequestedTransportAttribute.class, value);
    }

    public STUNEvenPortAttribute getEvenPort() {
        return (STUNEvenPortAttribute)_attributes.get(STUNEvenPortAttribute.class);
    }

    public void setEvenPort(STUNEvenPortAttribute value) {
        setAttribute(STUNEvenPortAttribute.class, value);
    }

    public STUNReservationTokenAttribute getReservationToken() {
        return (STUNReservationTokenAttribute)_attributes.get(STUNReservationTokenAttribute.class);
    }

    public STUNConnectionIdAttribute getConnectionId() {
        return (STUNConnectionIdAttribute)_attributes.get(STUNConnectionIdAttribute.class);
    }

    public void setConnectionId(STUNConnectionIdAttribute value) {
        setAttribute(STUNConnectionIdAttribute.class, value);
    }

    public STUNDataAttribute getData() {
        return (STUNDataAttribute)_attributes.get(STUNDataAttribute.class);
    }

    public void setData(STUNDataAttribute value) {
        setAttribute(STUNDataAttribute.class, value);
    }

    public STUNPriorityAttribute getPriority() {
        return (STUNPriorityAttribute)_attributes.get(STUNPriorityAttribute.class);
    }

    public void setPriority(STUNPriorityAttribute value) {
        setAttribute(STUNPriorityAttribute.class, value);
    }

    public STUNUseCandidateAttribute getUseCandidate() {
        return (STUNUseCandidateAttribute)_attributes.get(STUNUseCandidateAttribute.class);
    }

    public void setUseCandidate(STUNUseCandidateAttribute value) {
        setAttribute(STUNUseCandidateAttribute.class, value);
    }

    public STUNIceControlledAttribute getIceControlled() {
        return (STUNIceControlledAttribute)_attributes.get(STUNIceControlledAttribute.class);
    }

    public void setIceControlled(STUNIceControlledAttribute value) {
        setAttribute(STUNIceControlledAttribute.class, value);
    }

    public STUNIceControllingAttribute getIceControlling() {
        return (STUNIceControllingAttribute)_attributes.get(STUNIceControllingAttribute.class);
    }

    public void setIceControlling(STUNIceControllingAttribute value) {
        setAttribute(STUNIceControllingAttribute.class, value);
    }

    public STUNMessageIntegrityAttribute getMessageIntegrity() {
        return (STUNMessageIntegrityAttribute)_attributes.get(STUNMessageIntegrityAttribute.class);
    }

    public void setMessageIntegrity(STUNMessageIntegrityAttribute value) {
        setAttribute(STUNMessageIntegrityAttribute.class, value);
    }

    public STUNFingerprintAttribute getFingerprint() {
        return (STUNFingerprintAttribute)_attributes.get(STUNFingerprintAttribute.class);
    }

    public void setFingerprint(STUNFingerprintAttribute value) {
        setAttribute(STUNFingerprintAttribute.class, value);
    }

    /**
     * Removing on null keeps absent attributes out of the map entirely, so getBytes writes nothing
     * for them rather than an empty value.
     */
    private void setAttribute(Class<?> type, STUNAttribute value) {
        if (value == null) {
            _attributes.remove(type);
        } else {
            _attributes.put(type, value);
        }
    }

    /**
     * Each group check below gives one method; a subclass that matches none of the seven checks is
     * encoded with the connection-bind method.
     */
    private int getMethod() {
        if (this instanceof STUNBindingMessage) return BINDING;
        if (this instanceof STUNAllocateMessage) return ALLOCATE;
        if (this instanceof STUNRefreshMessage) return REFRESH;
        if (this instanceof STUNSendIndication) return SEND;
        if (this instanceof STUNDataIndication) return DATA;
        if (this instanceof STUNCreatePermissionMessage) return CREATE_PERMISSION;
        if (this instanceof STUNConnectMessage) return CONNECT;
        return CONNECTION_BIND; // STUNConnectionBindMessage
    }

    /**
     * Creates the message of a method and class, or null for a pair not known here.
     */
    private static STUNMessage create(int method, STUNMessageType type, byte[] transactionId) throws Exception {
        // Indications are built only for send and data. Any other method with the indication
        // class, a request or response of send or data, or a method with no case gives null, which
        // parseBytes turns into a null result.
        boolean request = (type == STUNMessageType.Request);
        boolean response = (type == STUNMessageType.SuccessResponse || type == STUNMessageType.ErrorResponse);
        boolean success = (type == STUNMessageType.SuccessResponse);
        STUNMessage message = null;
        switch (method) {
            case BINDING: message = request ? new STUNBindingRequest() : response ? new STUNBindingResponse(transactionId, success) : null; break;
            case ALLOCATE: message = request ? new STUNAllocateRequest() : response ? new STUNAllocateResponse(transactionId, success) : null; break;
            case REFRESH: message = request ? new STUNRefreshRequest() : response ? new STUNRefreshResponse(transactionId, success) : null; break;
            case SEND: message = (type == STUNMessageType.Indication) ? new STUNSendIndication() : null; break;
            case DATA: message = (type == STUNMessageType.Indication) ? new STUNDataIndication() : null; break;
            case CREATE_PERMISSION: message = request ? new STUNCreatePermissionRequest() : response ? new STUNCreatePermissionResponse(transactionId, success) : null; break;
            case CONNECT: message = request ? new STUNConnectRequest() : response ? new STUNConnectResponse(transactionId, success) : null; break;
            case CONNECTION_BIND: message = request ? new STUNConnectionBindRequest() : response ? new STUNConnectionBindResponse(transactionId, success) : null; break;
        }
        // Request constructors draw a random id, so the parsed id is written over it here; without
        // this, a parsed request would hold a different id from the one on the wire.
        if (message != null) {
            message._transactionId = transactionId;
        }
        return message;
    }

    /**
     * Encodes the message, signing MESSAGE-INTEGRITY and computing FINGERPRINT if set.
     */
    public byte[] getBytes() {
        // The 12 method bits are split so that bits 0 to 3 stay in place, bits 4 to 6 move up one,
        // and bits 7 to 11 move up two, leaving bits 4 and 8 for the two class bits. For example,
        // allocate 0x003 with class bits 0 gives 0x0003, and binding 0x001 with class bits 2 gives
        // 0x001 | 0x100 = 0x0101.
        int method = getMethod();
        int type = (method & 0x000F) | ((method & 0x0070) << 1) | ((method & 0x0F80) << 2)
            | ((_messageType.getBits() & 1) << 4) | ((_messageType.getBits() & 2) << 7);
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(type));
        // The length field starts at zero; withLength fills it in before each signature and again
        // at the end.
        bytes.addRange(new byte[2]);
        bytes.addRange(BitAssistant.getIntegerBytesNetwork(MAGIC_COOKIE));
        bytes.addRange(_transactionId);
        // All ordinary attributes are written first, in map order, so that MESSAGE-INTEGRITY and
        // FINGERPRINT can follow them in fixed order wherever they were set.
        for (STUNAttribute attribute : _attributes.values()) {
            if (!(attribute instanceof STUNMessageIntegrityAttribute || attribute instanceof STUNFingerprintAttribute)) {
                write(bytes, attribute);
            }
        }
        STUNMessageIntegrityAttribute messageIntegrity = getMessageIntegrity();
        if (messageIntegrity != null) {
            // The HMAC input is everything written so far, with the length field already counting
            // the 24-byte integrity attribute (4-byte header and 20-byte value). For example, a
            // 20-byte header plus one 8-byte attribute is 28 bytes, so the length signed is 28 +
            // 24 - 20 = 32.
            messageIntegrity.sign(withLength(bytes.toArray(), bytes.getCount() + 24 - 20));
            write(bytes, messageIntegrity);
        }
        STUNFingerprintAttribute fingerprint = getFingerprint();
        if (fingerprint != null) {
            // The fingerprint covers everything before it, MESSAGE-INTEGRITY included, with the
            // length counting its own 8 bytes (4-byte header and 4-byte CRC). This must come after
            // integrity, or the integrity attribute would not be covered.
            fingerprint.sign(withLength(bytes.toArray(), bytes.getCount() + 8 - 20));
            write(bytes, fingerprint);
        }
        // The final length excludes the 20-byte header and is always a multiple of 4, because
        // write pads every value.
        return withLength(bytes.toArray(), bytes.getCount() - 20);
    }

    private static void write(ByteCollection bytes, STUNAttribute attribute) {
        byte[] value = attribute.getValueBytes();
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(attribute.getType()));
        // The length field holds the unpadded value length; the padding bytes added next are not
        // counted in it.
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(value.length));
        bytes.addRange(value);
        // The value is padded with zeros to a 4-byte boundary: a 5-byte value gets (4 - 1) % 4 = 3
        // bytes, and an 8-byte value gets (4 - 0) % 4 = 0.
        bytes.addRange(new byte[(4 - value.length % 4) % 4]);
    }

    private static byte[] withLength(byte[] bytes, int length) {
        // The length is patched into bytes 2 and 3 of the given array in place, and the same array
        // is returned.
        BitAssistant.copy(BitAssistant.getShortBytesFromIntegerNetwork(length), 0, bytes, 2, 2);
        return bytes;
    }

    /**
     * Parses one whole datagram; null if it is not a STUN message of a known method and class,
     * or its FINGERPRINT does not match.
     */
    public static STUNMessage parseBytes(byte[] bytes) throws Exception {
        IntegerHolder length = new IntegerHolder(0);
        STUNMessage message = parseBytes(bytes, length);
        // A datagram must hold exactly one message, so trailing bytes after the parsed length make
        // the result null.
        return (message != null && length.getValue() == bytes.length) ? message : null;
    }

    /**
     * Parses the first message in a stream buffer, which may hold a partial message or several.
     * Returns null if no whole message is there yet (or it is not STUN); otherwise sets length to
     * the bytes the message took.
     */
    public static STUNMessage parseBytes(byte[] bytes, IntegerHolder length) throws Exception {
        // The two top bits of the first byte must be zero and the magic cookie must be present;
        // anything else is treated as non-STUN and returns null, not an exception.
        if (bytes == null || bytes.length < 20 || (bytes[0] & 0xC0) != 0 || BitAssistant.toIntegerNetwork(bytes, 4) != MAGIC_COOKIE) {
            return null;
        }
        // The end is 20 plus the header length, and it must be a multiple of 4, like every encoded
        // message. A buffer shorter than that returns null, so stream callers can wait for more
        // bytes.
        int end = 20 + BitAssistant.toIntegerFromShortNetwork(bytes, 2);
        if (end % 4 != 0 || bytes.length < end) {
            return null;
        }
        int type = BitAssistant.toIntegerFromShortNetwork(bytes, 0);
        // This reverses the packing in getBytes. For example, type 0x0101 gives method 0x001,
        // while class bits (0x0101 >> 4) & 1 = 0 and (0x0101 >> 7) & 2 = 2 give class value 2.
        int method = (type & 0x000F) | ((type >> 1) & 0x0070) | ((type >> 2) & 0x0F80);
        byte[] transactionId = BitAssistant.subArray(bytes, 8, 12);
        // The id taken from the wire is passed on so that create can store it on request types
        // too.
        STUNMessage message = create(method, STUNMessageType.fromBits(((type >> 4) & 1) | ((type >> 7) & 2)), transactionId);
        if (message == null) {
            return null;
        }

        // The flag becomes true once the first MESSAGE-INTEGRITY is seen, and it stops any later
        // attribute except FINGERPRINT from being stored.
        boolean integrity = false;
        int offset = 20;
        while (offset < end) {
            // Both the 4-byte attribute header and its unpadded value must fit before end;
            // otherwise the whole message is rejected with null.
            if (offset + 4 > end || offset + 4 + BitAssistant.toIntegerFromShortNetwork(bytes, offset + 2) > end) {
                return null;
            }
            int attributeType = BitAssistant.toIntegerFromShortNetwork(bytes, offset);
            int valueLength = BitAssistant.toIntegerFromShortNetwork(bytes, offset + 2);
            // The reader gets the unpadded value bytes, plus the transaction id for the XOR
            // address types.
            STUNAttribute attribute = STUNAttribute.fromTypeAndValue(attributeType, BitAssistant.subArray(bytes, offset + 4, valueLength), transactionId);
            if (attribute instanceof STUNFingerprintAttribute) {
                // The CRC is checked over the bytes before this attribute, with the length field
                // counting through the 8-byte fingerprint, matching what getBytes signed. A
                // mismatch rejects the message.
                if (!((STUNFingerprintAttribute)attribute).isValid(withLength(BitAssistant.subArray(bytes, 0, offset), offset + 8 - 20))) {
                    return null;
                }
                message.setFingerprint((STUNFingerprintAttribute)attribute);
                // Parsing stops at FINGERPRINT, so anything after it is not read, though length
                // still reports the full end.
                break;
            }
            // Attributes after MESSAGE-INTEGRITY, other than FINGERPRINT, are ignored.
            if (attribute instanceof STUNMessageIntegrityAttribute && !integrity) {
                ((STUNMessageIntegrityAttribute)attribute).setSignedBytes(withLength(BitAssistant.subArray(bytes, 0, offset), offset + 24 - 20));
                // The signed bytes handed over above are the prefix before this attribute, with
                // the length counting through the 24-byte integrity attribute, matching what
                // getBytes passes to sign. Only the first MESSAGE-INTEGRITY is kept.
                integrity = true;
                message.setMessageIntegrity((STUNMessageIntegrityAttribute)attribute);
            } else if (attribute != null && !integrity) {
                // Attributes are stored by their runtime class, so a repeated attribute kind
                // replaces the earlier value at the earlier position.
                message.setAttribute(attribute.getClass(), attribute);
            }
            // The offset steps over the header, the value and its padding: a 5-byte value advances
            // 4 + 5 + 3 = 12 bytes.
            offset += 4 + valueLength + (4 - valueLength % 4) % 4;
        }
        // The consumed length is the full end from the header, so a stream caller can drop exactly
        // this many bytes before the next message.
        length.setValue(end);
        return message;
    }
}
