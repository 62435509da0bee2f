package fm.icelink.webrtc;

import fm.SingleAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receives media sent with ULP FEC (RFC 5109) inside RED (RFC 2198). RED packets are opened; the
 * media packets in them are handed on once each, and the FEC packets recover a media packet that
 * never came when it is the only one missing from those they protect. Of a RED packet only the
 * primary (last) block is read.
 */
class FecReceiver {
    /** Recent media packets kept for recovery, and FEC packets kept until used or too old. */
    private static final int _maxMediaPackets = 256;
    private static final int _maxFecPackets = 32;

    /** A FEC payload with the synchronization source of the packet that carried it. */
    private static class ReceivedFec {
        byte[] fec;
        long synchronizationSource;
    }

    private FecContext _context = new FecContext();
    private SingleAction<FecRawPacket> _callback;
    /** Opened packets waiting for processReceivedFec. */
    private ArrayList<byte[]> _receivedMedia = new ArrayList<byte[]>();
    private ArrayList<ReceivedFec> _receivedFec = new ArrayList<ReceivedFec>();
    /**
     * Kept in insertion order, so past 256 sequence numbers the earliest added is dropped. A
     * repeated put keeps its first place.
     */
    private LinkedHashMap<Integer, byte[]> _mediaPackets = new LinkedHashMap<Integer, byte[]>() {
        protected boolean removeEldestEntry(Map.Entry<Integer, byte[]> eldest) {
            return size() > _maxMediaPackets;
        }
    };
    private ArrayList<ReceivedFec> _fecPackets = new ArrayList<ReceivedFec>();

    /**
     * @param callback Gets each media packet, whole, received or recovered.
     */
    public FecReceiver(SingleAction<FecRawPacket> callback) {
        _callback = callback;
    }

    /**
     * Opens a RED packet whose RED header starts at byteOffset. A primary block of the ULP FEC
     * payload type is kept as FEC; any other is rebuilt as a media packet with the packet's header
     * and the block's payload type. Returns false for a malformed packet.
     */
    public synchronized boolean addReceivedRedPacket(int byteOffset, int sequenceNumber, byte[] packet, int length, int fecPayloadType) {
        int offset = byteOffset;
        int redundantLength = 0;
        // A block header with the top bit set describes a redundant block and is 4 bytes long. The
        // first header without that bit is the 1-byte primary header.
        while (offset < length && (packet[offset] & 0x80) != 0) {
            if (offset + 4 > length) {
                return false;
            }
            // The redundant block's length is the low 10 bits of header bytes 2 and 3; 0x01 0x2C
            // gives 300.
            redundantLength += ((packet[offset + 2] & 0x03) << 8) | (packet[offset + 3] & 0xFF);
            offset += 4;
        }
        // Input that ends before a primary block header is malformed.
        if (offset >= length) {
            return false;
        }
        int payloadType = packet[offset] & 0x7F;
        // Skips the redundant blocks, since only the primary block is read.
        int start = offset + 1 + redundantLength;
        if (start > length) {
            return false;
        }
        if (payloadType == fecPayloadType) {
            ReceivedFec received = new ReceivedFec();
            received.fec = new byte[length - start];
            System.arraycopy(packet, start, received.fec, 0, received.fec.length);
            // Reads the synchronization source, unsigned, from bytes 8 to 11 of the RTP header at
            // the start of the packet.
            received.synchronizationSource = ((long)(packet[8] & 0xFF) << 24) | ((packet[9] & 0xFF) << 16) | ((packet[10] & 0xFF) << 8) | (packet[11] & 0xFF);
            _receivedFec.add(received);
        }
        else {
            // The rebuilt packet is the first byteOffset bytes (the RTP header) followed by the
            // primary block.
            byte[] media = new byte[byteOffset + length - start];
            System.arraycopy(packet, 0, media, 0, byteOffset);
            // Keeps the marker bit and puts the block's payload type in place of the RED one.
            media[1] = (byte)((packet[1] & 0x80) | payloadType);
            // The given sequence number, big-endian, low 16 bits only.
            media[2] = (byte)(sequenceNumber >> 8);
            media[3] = (byte)sequenceNumber;
            System.arraycopy(packet, start, media, byteOffset, length - start);
            _receivedMedia.add(media);
        }
        return true;
    }

    /**
     * Hands on the media packets opened since the last call (each sequence number once), then
     * recovers what the FEC packets can. Returns true.
     */
    public boolean processReceivedFec() {
        // Filled under the lock and handed to the callback after the lock is released, so the
        // callback never runs while holding this receiver's lock.
        ArrayList<byte[]> output = new ArrayList<byte[]>();
        synchronized (this) {
            for (byte[] media : _receivedMedia) {
                // put returns null only for a new sequence number. A duplicate replaces the stored
                // bytes but is not handed on again.
                if (_mediaPackets.put(FecContext.sequenceNumber(media), media) == null) {
                    output.add(media);
                }
            }
            _receivedMedia.clear();
            _fecPackets.addAll(_receivedFec);
            _receivedFec.clear();
            // Once more than 32 FEC packets are held, the oldest are dropped first.
            while (_fecPackets.size() > _maxFecPackets) {
                _fecPackets.remove(0);
            }
            // Repeats until a full pass recovers nothing, since one recovered packet can leave
            // another FEC packet with just one missing.
            boolean recovered = true;
            while (recovered) {
                recovered = false;
                for (Iterator<ReceivedFec> i = _fecPackets.iterator(); i.hasNext(); ) {
                    ReceivedFec received = i.next();
                    // A non-null result is a recovered media packet. FEC packets that recover
                    // nothing stay for later calls until they age out.
                    byte[] packet = _context.recover(received.fec, received.synchronizationSource, _mediaPackets);
                    if (packet != null) {
                        // Stored so that later FEC packets can use it too.
                        _mediaPackets.put(FecContext.sequenceNumber(packet), packet);
                        output.add(packet);
                        i.remove();
                        recovered = true;
                    }
                }
            }
        }
        for (byte[] packet : output) {
            _callback.invoke(new FecRawPacket(packet, packet.length));
        }
        return true;
    }
}
