/*
 * Builds and reads RTCP APP packets. The base class takes the packet type and the count field from
 * this class and places the body it gets from getBody after its header; readBody fills the fields
 * back from a received body. The subtype travels in the header's count field.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.Encoding;

/**
 * An application-defined packet (RFC 3550 6.7, packet type 204): a 5-bit subtype, the source, a
 * 4-character name and data, zero-padded to a multiple of 4 bytes.
 */
class RTCPAppPacket extends RTCPPacket {
    private int _subtype;
    private long _synchronizationSource;
    private String _name = "    ";
    private byte[] _data = new byte[0];

    int getPacketType() {
        return 204;
    }

    /**
     * The header's count field carries the subtype, so only values that fit in 5 bits go out as
     * set.
     */
    int getCountField() {
        return _subtype;
    }

    /**
     * Writes the body as 4 bytes of source, then exactly 4 name bytes, then the data, then
     * padding. UTF-8 name bytes past 4 are cut, and the zero-filled array pads short names, e.g.
     * "AB" goes out as 'A','B',0,0.
     */
    byte[] getBody() {
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_synchronizationSource));
        byte[] name = new byte[4];
        byte[] nameBytes = Encoding.getUTF8().getBytes(_name);
        BitAssistant.copy(nameBytes, 0, name, 0, Math.min(4, nameBytes.length));
        bytes.addRange(name);
        bytes.addRange(_data);
        bytes.addRange(RTCPPacket.getPadding(_data.length));
        return bytes.toArray();
    }

    /**
     * Needs a body of at least 8 bytes. The data takes everything after byte 8, received padding
     * included, and the name is decoded from all 4 bytes, so any zero fill comes back as NUL
     * characters.
     */
    void readBody(int count, byte[] body) {
        setSubtype(count);
        setSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(body, 0));
        setName(Encoding.getUTF8().getString(body, 4, 4));
        setData(BitAssistant.subArray(body, 8));
    }

    public int getSubtype() {
        return _subtype;
    }

    public void setSubtype(int value) {
        _subtype = value;
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }

    /**
     * Four ASCII characters; longer names are cut and shorter ones padded with zero bytes.
     */
    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    public byte[] getData() {
        return _data;
    }

    public void setData(byte[] value) {
        _data = value;
    }
}
