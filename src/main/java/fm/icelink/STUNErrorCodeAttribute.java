package fm.icelink;

import fm.BitAssistant;
import fm.Encoding;
import fm.IntegerExtensions;

/**
 * An ERROR-CODE attribute (RFC 5389 section 15.6): the code as class (hundreds) and number, then
 * a UTF-8 reason phrase.
 */
class STUNErrorCodeAttribute extends STUNAttribute {

    public static STUNErrorCodeAttribute fromValueBytes(final byte[] valueBytes) throws Exception {
        if (valueBytes.length < 4) {
            throw new Exception("Invalid ERROR-CODE attribute.");
        }
        // The class is the low 3 bits of byte 2 and the number is byte 3: bytes 0x04, 0x26 give 4
        // * 100 + 38 = 438.
        int code = (valueBytes[2] & 0x07) * 100 + (valueBytes[3] & 0xff);
        return new STUNErrorCodeAttribute(code, Encoding.getUTF8().getString(valueBytes, 4, valueBytes.length - 4));
    }

    private int _code;
    private String _reason;

    /**
     * Gets the error code, 300 to 699.
     */
    public int getCode() {
        return _code;
    }

    byte[] getValueBytes() {
        // A null reason writes an empty phrase, leaving a 4-byte value.
        byte[] reason = Encoding.getUTF8().getBytes(_reason == null ? "" : _reason);
        byte[] value = new byte[4 + reason.length];
        // 438 is written as class 4 and number 38; bytes 0 and 1 stay zero.
        value[2] = (byte)(_code / 100);
        value[3] = (byte)(_code % 100);
        BitAssistant.copy(reason, 0, value, 4, reason.length);
        return value;
    }

    /**
     * @param reason The reason phrase, or null for none.
     */
    public STUNErrorCodeAttribute(final int code, final String reason) {
        _code = code;
        _reason = reason;
    }

    public String toString() {
        return fm.StringExtensions.format("ERROR-CODE {0} {1}", IntegerExtensions.toString(getCode()), _reason);
    }
}
