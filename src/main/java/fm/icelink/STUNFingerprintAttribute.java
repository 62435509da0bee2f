package fm.icelink;

import fm.BitAssistant;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * A FINGERPRINT attribute (RFC 5389 section 15.5): CRC-32 of the message up to this attribute,
 * XORed with 0x5354554e. It is computed when the message is encoded and checked when parsed.
 */
class STUNFingerprintAttribute extends STUNAttribute {

    public static STUNFingerprintAttribute fromValueBytes(final byte[] valueBytes) {
        STUNFingerprintAttribute attribute = new STUNFingerprintAttribute();
        // Keeps the received bytes so isValid can compare them with a recomputed CRC.
        attribute._value = valueBytes;
        return attribute;
    }

    private byte[] _value;

    byte[] getValueBytes() {
        return _value;
    }

    /**
     * Sets the value from the message bytes before this attribute.
     */
    void sign(byte[] messageBytes) {
        _value = compute(messageBytes);
    }

    /**
     * Whether the value matches the message bytes before this attribute.
     */
    boolean isValid(byte[] messageBytes) {
        // Also false when the stored value differs in length from the 4 computed bytes.
        return Arrays.equals(_value, compute(messageBytes));
    }

    public STUNFingerprintAttribute() {
    }

    private static byte[] compute(byte[] messageBytes) {
        CRC32 crc = new CRC32();
        crc.update(messageBytes, 0, messageBytes.length);
        // getValue returns the CRC as an unsigned 32-bit long; after the XOR it becomes 4
        // network-order bytes.
        return BitAssistant.getIntegerBytesFromLongNetwork(crc.getValue() ^ 0x5354554eL);
    }

    public String toString() {
        return fm.StringExtensions.format("FINGERPRINT {0}", (_value == null) ? "" : BitAssistant.getHexString(_value));
    }
}
