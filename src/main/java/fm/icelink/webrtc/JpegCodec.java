package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.DateExtensions;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * JPEG video. Each frame is a whole JFIF image (encoded from packed BGR or RGB, decoded to BGR).
 * Over RTP a frame is cut into fragments of at most 1000 bytes; each packet carries a 4-byte
 * fragment offset (network order) and then the fragment. All packets of a frame share the 90 kHz
 * timestamp of its capture and the last one has the marker bit.
 */
class JpegCodec extends VideoCodec {
    /**
     * So each payload is at most 1004 bytes: the 4-byte offset plus 1000 bytes of frame.
     */
    private static final int _maxFragmentLength = 1000;

    /** The frame being put back together: its timestamp and fragments by offset. */
    private long _timestamp = -1;
    private TreeMap<Integer, byte[]> _fragments = new TreeMap<Integer, byte[]>();
    /** The frame's length, known once its last packet came; -1 before. */
    private int _frameLength = -1;
    /**
     * Once a frame has been returned, later packets with its timestamp, such as duplicates, are
     * dropped.
     */
    private long _lastCompletedTimestamp = -1;

    public JpegCodec() {
    }

    @Override
    public byte[] encode(VideoBuffer buffer) {
        BufferedImage image = ImageUtility.bufferToBufferedImage(buffer);
        if (image == null) {
            throw new RuntimeException("JPEG encoding takes packed BGR or RGB video.");
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", output);
            return output.toByteArray();
        }
        catch (java.io.IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Decodes a JFIF image to a BGR buffer; null if it cannot be read.
     */
    @Override
    public VideoBuffer decode(byte[] decodableUnit) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(decodableUnit));
            if (image == null) {
                return null;
            }
            // Other image types are drawn onto a BGR image, so the returned bytes are packed blue,
            // green, red as VideoFormat.BGR says.
            if (image.getType() != BufferedImage.TYPE_3BYTE_BGR) {
                BufferedImage bgr = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                bgr.getGraphics().drawImage(image, 0, 0, null);
                image = bgr;
            }
            // This is the raster's own array, so the returned buffer shares it with the image.
            byte[] data = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
            return new VideoBuffer(image.getWidth(), image.getHeight(), new VideoPlane(data), VideoFormat.BGR);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public RTPPacket[] packetize(byte[] encodedFrame) {
        // 100 ns ticks to the 90 kHz clock.
        long timestamp = (DateExtensions.getTicks(DateExtensions.getUtcNow()) * 9 / 1000) & 0xFFFFFFFFL;
        // An empty frame gives no packets.
        int length = ArrayExtensions.getLength(encodedFrame);
        ArrayList<RTPPacket> packets = new ArrayList<RTPPacket>();
        for (int offset = 0; offset < length; offset += _maxFragmentLength) {
            int fragmentLength = Math.min(_maxFragmentLength, length - offset);
            byte[] payload = new byte[4 + fragmentLength];
            // The fragment's offset in the frame, for example 0, 1000 and 2000 for a 2500-byte
            // frame.
            BitAssistant.copy(BitAssistant.getIntegerBytesNetwork(offset), 0, payload, 0, 4);
            BitAssistant.copy(encodedFrame, offset, payload, 4, fragmentLength);
            RTPPacket packet = new RTPPacket(payload);
            packet.setTimestamp(timestamp);
            // Only the fragment that reaches the frame's end sets the marker.
            packet.setMarker(offset + fragmentLength == length);
            packets.add(packet);
        }
        return packets.toArray(new RTPPacket[0]);
    }

    /**
     * Collects the fragments of a frame, in any order, and returns the frame once all of it has
     * come. A packet of a newer frame drops an unfinished one; packets of older or finished
     * frames are ignored.
     */
    @Override
    public synchronized byte[] depacketize(RTPPacket packet) {
        byte[] payload = packet.getPayload();
        long timestamp = packet.getTimestamp();
        if (ArrayExtensions.getLength(payload) < 4 || timestamp == _lastCompletedTimestamp) {
            return null;
        }
        if (timestamp != _timestamp) {
            // The difference, cast to int, is negative only for an older timestamp, even across a
            // 32-bit wrap. For example, 5 after 0xFFFFFFF0 differs by 21, so it counts as newer.
            if (_timestamp != -1 && (int)(timestamp - _timestamp) < 0) {
                return null;
            }
            _timestamp = timestamp;
            _fragments.clear();
            _frameLength = -1;
        }
        int offset = BitAssistant.toIntegerNetwork(payload, 0);
        // A repeated offset replaces the earlier fragment.
        _fragments.put(offset, BitAssistant.subArray(payload, 4));
        if (packet.getMarker()) {
            // The last fragment's offset plus its length; 2000 plus 500 gives a 2500-byte frame.
            _frameLength = offset + payload.length - 4;
        }
        if (_frameLength < 0) {
            return null;
        }
        byte[] frame = new byte[_frameLength];
        int next = 0;
        for (Map.Entry<Integer, byte[]> fragment : _fragments.entrySet()) {
            // A gap or overlap means fragments are still missing. They stay kept so that a later
            // packet can complete the frame.
            if (fragment.getKey() != next || next + fragment.getValue().length > _frameLength) {
                return null;
            }
            BitAssistant.copy(fragment.getValue(), 0, frame, next, fragment.getValue().length);
            next += fragment.getValue().length;
        }
        // The fragments must end exactly at the frame length.
        if (next != _frameLength) {
            return null;
        }
        // Clears the partial state so the next timestamp starts a new frame.
        _lastCompletedTimestamp = timestamp;
        _timestamp = -1;
        _fragments.clear();
        _frameLength = -1;
        return frame;
    }

    /** Every JPEG frame stands alone, so the decoder never needs a key frame. */
    @Override
    public boolean decoderNeedsKeyFrame() {
        return false;
    }

    @Override
    public void processRTCP(RTCPPacket[] packets) {
    }

    @Override
    public void destroy() {
    }
}
