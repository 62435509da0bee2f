/*
 * Encodes one SDES item as a type byte, a length byte and UTF-8 text, and decodes it at a given
 * offset. The chunk parser reads the length from the byte after the type and passes it in.
 */
package fm.icelink;

import fm.ByteCollection;
import fm.Encoding;

/**
 * One SDES item: a type (1 CNAME, 2 NAME, 3 EMAIL, ... 8 PRIV), a length byte and up to 255
 * bytes of UTF-8 text.
 */
class RTCPSourceDescriptionItem {
    private byte _type;
    private String _text = "";

    public byte[] getBytes() {
        byte[] text = Encoding.getUTF8().getBytes(_text);
        ByteCollection bytes = new ByteCollection();
        bytes.add(_type);
        // The length counts UTF-8 bytes, not characters: "é" gives 2.
        bytes.add((byte)text.length);
        bytes.addRange(text);
        return bytes.toArray();
    }

    static RTCPSourceDescriptionItem parseBytes(byte[] bytes, int offset, int length) {
        // The check covers the 2 header bytes plus the text. IndexOutOfBoundsException is a
        // RuntimeException, so RTCPPacket.parseBytes returns an empty array for the whole compound
        // packet.
        if (offset + 2 + length > bytes.length) {
            throw new IndexOutOfBoundsException("SDES item runs past the packet.");
        }
        RTCPSourceDescriptionItem item = new RTCPSourceDescriptionItem();
        item.setType(bytes[offset]);
        item.setText(Encoding.getUTF8().getString(bytes, offset + 2, length));
        return item;
    }

    public byte getType() {
        return _type;
    }

    public void setType(byte value) {
        _type = value;
    }

    public String getText() {
        return _text;
    }

    public void setText(String value) {
        _text = value;
    }
}
