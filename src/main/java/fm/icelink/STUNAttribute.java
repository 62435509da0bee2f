/*
 * Maps attribute classes to wire type codes in both directions: _types gives the code when a
 * message writes an attribute, and fromTypeAndValue picks the class to build when a message reads
 * one. The two tables list the same codes, so a new attribute kind needs an entry in both.
 */
package fm.icelink;

import java.util.HashMap;

/**
 * A STUN attribute (RFC 5389 section 15). Each subclass gives its value bytes and a static
 * fromValueBytes; the attribute type code is looked up here by class.
 */
abstract class STUNAttribute {

    /**
     * Gets the attribute value, without padding.
     */
    abstract byte[] getValueBytes();

    /**
     * Filled once by the static block below and only read afterwards; the key is the exact runtime
     * class, so a subclass of a listed attribute class has no entry of its own.
     */
    private static final HashMap<Class<?>, Integer> _types = new HashMap<Class<?>, Integer>();

    static {
        _types.put(STUNMappedAddressAttribute.class, 0x0001);
        _types.put(STUNUsernameAttribute.class, 0x0006);
        _types.put(STUNMessageIntegrityAttribute.class, 0x0008);
        _types.put(STUNErrorCodeAttribute.class, 0x0009);
        _types.put(STUNLifetimeAttribute.class, 0x000D);
        _types.put(STUNXorPeerAddressAttribute.class, 0x0012);
        _types.put(STUNDataAttribute.class, 0x0013);
        _types.put(STUNRealmAttribute.class, 0x0014);
        _types.put(STUNNonceAttribute.class, 0x0015);
        _types.put(STUNXorRelayedAddressAttribute.class, 0x0016);
        _types.put(STUNEvenPortAttribute.class, 0x0018);
        _types.put(STUNRequestedTransportAttribute.class, 0x0019);
        _types.put(STUNDontFragmentAttribute.class, 0x001A);
        _types.put(STUNXorMappedAddressAttribute.class, 0x0020);
        _types.put(STUNReservationTokenAttribute.class, 0x0022);
        _types.put(STUNPriorityAttribute.class, 0x0024);
        _types.put(STUNUseCandidateAttribute.class, 0x0025);
        _types.put(STUNConnectionIdAttribute.class, 0x002A);
        _types.put(STUNAlternateServerAttribute.class, 0x8023);
        _types.put(STUNFingerprintAttribute.class, 0x8028);
        _types.put(STUNIceControlledAttribute.class, 0x8029);
        _types.put(STUNIceControllingAttribute.class, 0x802A);
    }

    /**
     * Gets the attribute type code.
     */
    int getType() {
        // The looked-up Integer is unboxed, so every attribute class that a message writes must
        // have an entry in _types; STUNMessage.write calls this for each attribute it encodes.
        return _types.get(getClass());
    }

    /**
     * Reads an attribute from its type and value; null for a type not known here, which the
     * message then ignores. XOR addresses need the message's transaction id.
     */
    static STUNAttribute fromTypeAndValue(int type, byte[] value, byte[] transactionId) throws Exception {
        // Only the three XOR address types take the transaction id, because their address bytes
        // are XORed with the magic cookie followed by that id; the other readers need just the
        // value bytes. Any reader may throw on a malformed value, and that exception passes on to
        // STUNMessage.parseBytes.
        switch (type) {
            case 0x0001: return STUNMappedAddressAttribute.fromValueBytes(value);
            case 0x0006: return STUNUsernameAttribute.fromValueBytes(value);
            case 0x0008: return STUNMessageIntegrityAttribute.fromValueBytes(value);
            case 0x0009: return STUNErrorCodeAttribute.fromValueBytes(value);
            case 0x000D: return STUNLifetimeAttribute.fromValueBytes(value);
            case 0x0012: return STUNXorPeerAddressAttribute.fromValueBytes(value, transactionId);
            case 0x0013: return STUNDataAttribute.fromValueBytes(value);
            case 0x0014: return STUNRealmAttribute.fromValueBytes(value);
            case 0x0015: return STUNNonceAttribute.fromValueBytes(value);
            case 0x0016: return STUNXorRelayedAddressAttribute.fromValueBytes(value, transactionId);
            case 0x0018: return STUNEvenPortAttribute.fromValueBytes(value);
            case 0x0019: return STUNRequestedTransportAttribute.fromValueBytes(value);
            case 0x001A: return STUNDontFragmentAttribute.fromValueBytes(value);
            case 0x0020: return STUNXorMappedAddressAttribute.fromValueBytes(value, transactionId);
            case 0x0022: return STUNReservationTokenAttribute.fromValueBytes(value);
            case 0x0024: return STUNPriorityAttribute.fromValueBytes(value);
            case 0x0025: return STUNUseCandidateAttribute.fromValueBytes(value);
            case 0x002A: return STUNConnectionIdAttribute.fromValueBytes(value);
            case 0x8023: return STUNAlternateServerAttribute.fromValueBytes(value);
            case 0x8028: return STUNFingerprintAttribute.fromValueBytes(value);
            case 0x8029: return STUNIceControlledAttribute.fromValueBytes(value);
            case 0x802A: return STUNIceControllingAttribute.fromValueBytes(value);
            // A null here makes parseBytes skip the attribute while still stepping over its value
            // and padding.
            default: return null;
        }
    }
}
