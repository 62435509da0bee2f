package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

import java.util.ArrayList;

/**
 * An RTCP packet (RFC 3550 6.4). Each kind writes and reads its body; this class adds the common
 * header (version 2, padding, a 5-bit count or format, packet type, length in 32-bit words minus
 * one) and splits compound packets.
 */
public abstract class RTCPPacket {
    /**
     * The packet type: 200 SR, 201 RR, 202 SDES, 203 BYE, 204 APP, 205 RTPFB, 206 PSFB.
     */
    abstract int getPacketType();

    /**
     * The 5-bit field after the padding bit: a report, source or chunk count, an APP subtype or
     * a feedback format.
     */
    abstract int getCountField();

    /**
     * The body after the common header, a multiple of 4 bytes long.
     */
    abstract byte[] getBody();

    /**
     * Reads the body (padding removed) given the 5-bit count field.
     */
    abstract void readBody(int count, byte[] body);

    public byte[] getBytes() {
        byte[] body = getBody();
        ByteCollection bytes = new ByteCollection();
        // Version 2 sits in the top two bits and the padding bit is never set. The count keeps
        // only its low 5 bits, so 33 goes out as 1.
        bytes.add((byte)(0x80 | (getCountField() & 0x1F)));
        bytes.add((byte)getPacketType());
        // The length field is the packet's words minus one, which is the body's word count. An
        // 8-byte body writes 2 for a 12-byte packet, so the body must be a multiple of 4.
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(body.length / 4));
        bytes.addRange(body);
        return bytes.toArray();
    }

    /**
     * Serializes packets one after another into a compound packet.
     */
    public static byte[] getBytes(RTCPPacket[] packets) {
        ByteCollection bytes = new ByteCollection();
        for (RTCPPacket packet : packets) {
            bytes.addRange(packet.getBytes());
        }
        return bytes.toArray();
    }

    /**
     * Splits a compound packet into its packets. Packets of unknown type or feedback format are
     * skipped; a malformed packet anywhere gives an empty array.
     */
    public static RTCPPacket[] parseBytes(byte[] bytes) {
        ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();
        try {
            int offset = 0;
            while (offset < bytes.length) {
                int first = bytes[offset] & 0xFF;
                int count = first & 0x1F;
                // This turns the length field back into total bytes, header included. For example,
                // a field of 2 gives 12.
                int length = 4 + 4 * BitAssistant.toIntegerFromShortNetwork(bytes, offset + 2);
                // A wrong version or an overrun discards the whole compound packet, not just this
                // packet.
                if ((first >> 6) != 2 || offset + length > bytes.length) {
                    return new RTCPPacket[0];
                }
                int bodyLength = length - 4;
                // The last byte of this packet counts its padding bytes, itself included.
                if ((first & 0x20) != 0) {
                    bodyLength -= bytes[offset + length - 1] & 0xFF;
                }
                // An unknown type or format gives null. The packet is skipped, but offset still
                // moves past it.
                RTCPPacket packet = create(bytes[offset + 1] & 0xFF, count);
                if (packet != null) {
                    packet.readBody(count, BitAssistant.subArray(bytes, offset + 4, bodyLength));
                    packets.add(packet);
                }
                offset += length;
            }
        }
        catch (RuntimeException ex) {
            // A subclass reading past its body ends here, with no packets returned.
            return new RTCPPacket[0];
        }
        return packets.toArray(new RTCPPacket[0]);
    }

    private static RTCPPacket create(int packetType, int count) {
        switch (packetType) {
            case 200: return new RTCPSrPacket();
            case 201: return new RTCPRrPacket();
            case 202: return new RTCPSdesPacket();
            case 203: return new RTCPByePacket();
            case 204: return new RTCPAppPacket();
            // Only format 1, the generic NACK, is read for type 205.
            case 205: return count == 1 ? new RTCPGenericNackPacket() : null;
            case 206:
                switch (count) {
                    case 1: return new RTCPPliPacket();
                    case 2: return new RTCPSliPacket();
                    case 3: return new RTCPRpsiPacket();
                    case 15: return new RTCPAfbPacket();
                    default: return null;
                }
            default: return null;
        }
    }

    /**
     * Zero bytes that bring length up to a multiple of 4.
     */
    static byte[] getPadding(int length) {
        // The outer % 4 turns a needed 4 into 0. Example: length 6 gives 2 bytes, and length 8
        // gives none.
        return new byte[(4 - length % 4) % 4];
    }
}
