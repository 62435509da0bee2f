package fm.icelink;

import fm.BitAssistant;
import fm.Dns;
import fm.IntegerExtensions;

import java.net.InetAddress;

/**
 * Base of the address attributes (RFC 5389 sections 15.1, 15.2): family, port and an IPv4 or IPv6
 * address. The XOR forms carry the message's transaction id: the port is XORed with the top half
 * of the magic cookie and the address with the cookie followed by the transaction id.
 */
abstract class STUNAddressAttribute extends STUNAttribute {
    private String _ipAddress;
    private int _port;
    private byte[] _transactionId;

    /**
     * @param transactionId The message transaction id for an XOR address, or null for a plain one.
     */
    STUNAddressAttribute(String ipAddress, int port, byte[] transactionId) {
        _ipAddress = ipAddress;
        _port = port;
        _transactionId = transactionId;
    }

    public String getIPAddress() {
        return _ipAddress;
    }

    public void setIPAddress(String value) {
        _ipAddress = value;
    }

    public int getPort() {
        return _port;
    }

    byte[] getValueBytes() {
        byte[] address;
        try {
            // Accepts IPv4 or IPv6 text; a failing lookup is rethrown as IllegalArgumentException
            // with the same message.
            address = InetAddress.getByName(_ipAddress).getAddress();
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        byte[] value = new byte[4 + address.length];
        // Byte 0 stays zero, and byte 1 holds the family: 1 for a 4-byte IPv4 address, 2 for IPv6.
        value[1] = (byte)(address.length == 4 ? 1 : 2);
        // In the XOR form, port 3478 (0x0D96) is written as 0x0D96 ^ 0x2112 = 0x2C84.
        BitAssistant.copy(BitAssistant.getShortBytesFromIntegerNetwork(_port ^ xorPort()), 0, value, 2, 2);
        BitAssistant.copy(xor(address), 0, value, 4, address.length);
        return value;
    }

    /**
     * Sets address and port from value bytes, undoing the XOR for an XOR address. The address
     * text is written as Dns.format writes it, so it compares equal to local addresses.
     */
    void readValueBytes(byte[] valueBytes) throws Exception {
        // Family 1 needs 4 address bytes and family 2 needs 16; any other family or a short value
        // is rejected. Bytes past the address are ignored.
        int length = (valueBytes.length < 4) ? -1 : (valueBytes[1] == 1) ? 4 : (valueBytes[1] == 2) ? 16 : -1;
        if (length < 0 || valueBytes.length < 4 + length) {
            throw new Exception("Invalid address attribute.");
        }
        // XOR with the same key is its own inverse, so xor both encodes and decodes.
        _ipAddress = Dns.format(InetAddress.getByAddress(xor(BitAssistant.subArray(valueBytes, 4, length))));
        _port = BitAssistant.toIntegerFromShortNetwork(valueBytes, 2) ^ xorPort();
    }

    private int xorPort() {
        // The top 16 bits of the cookie are 0x2112; 0 leaves a plain port unchanged.
        return (_transactionId == null) ? 0 : (STUNMessage.MAGIC_COOKIE >>> 16);
    }

    private byte[] xor(byte[] address) {
        if (_transactionId == null) {
            return address;
        }
        // IPv4 uses only the first 4 key bytes (the cookie); IPv6 uses all 16.
        byte[] key = new byte[16];
        BitAssistant.copy(BitAssistant.getIntegerBytesNetwork(STUNMessage.MAGIC_COOKIE), 0, key, 0, 4);
        BitAssistant.copy(_transactionId, 0, key, 4, 12);
        byte[] result = new byte[address.length];
        for (int i = 0; i < address.length; i++) {
            result[i] = (byte)(address[i] ^ key[i]);
        }
        return result;
    }

    String toString(String name) {
        return fm.StringExtensions.format("{0} {1}:{2}", name, getIPAddress(), IntegerExtensions.toString(getPort()));
    }
}
