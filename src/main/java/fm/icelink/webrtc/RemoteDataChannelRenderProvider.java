package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

import java.util.ArrayList;

/**
 * Sends data-channel messages to the remote peer of one link: each message is encoded and
 * packetized by the negotiated codec and sent as RTP on the data-channel stream, with the
 * sending channel's synchronization source.
 */
class RemoteDataChannelRenderProvider {
    private Link _link;
    private DataChannelStream _stream;
    private StreamFormat _format;
    private DataChannelRegistration _registration;
    private DataChannelCodec _encoder;
    /**
     * RTCP is queued from the receiving side and drained by render, so the queue needs its own
     * lock.
     */
    private Object _rtcpPacketsLock = new Object();
    private ArrayList<RTCPPacket> _rtcpPackets = new ArrayList<RTCPPacket>();

    /**
     * If the encoder cannot be created, the error is logged and render refuses to send.
     */
    public RemoteDataChannelRenderProvider(Conference conference, Link link, DataChannelStream stream, StreamFormat format, DataChannelRegistration registration) {
        _link = link;
        _stream = stream;
        _format = format;
        _registration = registration;
        Log.infoFormat("Creating data-channel encoder: {0}", new String[] { registration.getKey() });
        try {
            // On failure _encoder stays null, and render throws for every message.
            _encoder = registration.createCodec(CodecUsage.Encoder, conference, link, link.getPeerId(), link.getPeerState());
        } catch (Exception ex) {
            Log.error(StringExtensions.format("Could not create data-channel encoder: {0}", registration.getKey()), ex);
        }
    }

    /**
     * Nothing to prepare: the encoder is made with the provider.
     */
    void initializeInternal(DataChannelRenderInitializeArgs renderArgs) {
    }

    /**
     * Sends one message. RTCP queued by the capture side is first handed to the encoder.
     * Throws when there is no encoder, or the message cannot be encoded, packetized or sent.
     */
    public void render(DataChannelBuffer frame) throws Exception {
        if (_encoder == null) {
            throw new Exception(StringExtensions.format("No data-channel encoder for {0}.", _registration.getKey()));
        }
        // The queue is drained before encoding, so the encoder sees the latest feedback before
        // this message.
        RTCPPacket[] rtcpPackets = dequeueRtcpPackets();
        if (rtcpPackets.length > 0) {
            _encoder.processRTCP(rtcpPackets);
        }
        byte[] encodedFrame = _encoder.encodeInternal(frame.getData());
        // A null from the encoder is taken to mean it was destroyed.
        if (encodedFrame == null) {
            throw new Exception("Data-channel encoder is destroyed.");
        }
        for (RTPPacket packet : _encoder.packetize(encodedFrame)) {
            // The codec's SSRC is overwritten with the channel's, so each channel sends under its
            // own source.
            packet.setSynchronizationSource(frame.getSynchronizationSource());
            // A negative result means the packet was not sent. Throwing here leaves the packets
            // already sent for this message on the wire.
            if (_link.sendRTP(_stream, _format, packet) < 0) {
                throw new Exception("Could not send data-channel packet; the link is not open.");
            }
        }
    }

    private RTCPPacket[] dequeueRtcpPackets() {
        synchronized (_rtcpPacketsLock) {
            // Copied and cleared under the lock, so RTCP that arrives while the encoder works
            // waits for the next render.
            RTCPPacket[] rtcpPackets = _rtcpPackets.toArray(new RTCPPacket[0]);
            _rtcpPackets.clear();
            return rtcpPackets;
        }
    }

    /**
     * Queues RTCP received on the data-channel stream for the encoder.
     */
    public void enqueueRtcpPackets(RTCPPacket[] packets) {
        synchronized (_rtcpPacketsLock) {
            ArrayListExtensions.addRange(_rtcpPackets, packets);
        }
    }
}
