/*
 * Turns RTP packets arriving on a link into audio frames for the capture pipeline, and passes
 * incoming RTCP to the codecs and to a paired render provider. Once start subscribes the two
 * handlers to the link, each RTP packet may be dropped or held back by the simulated loss and
 * delay settings. It then goes through the jitter buffer for its payload type, then a sequence-gap
 * check that can insert zero-filled concealment frames, and finally depacketizing and decoding by
 * the codec for that payload type. The codec and jitter-buffer maps are filled once in the
 * constructor. _lastFrameLength and _lastSequenceNumber carry state from one packet to the next.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.ByteExtensions;
import fm.DateExtensions;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

class RemoteAudioCaptureProvider extends AudioCaptureProvider {

    public RemoteAudioCaptureProvider(Link link, Stream negotiatedStream, AudioStream stream, int streamIndex, AudioCodec[] codecs, RemoteAudioRenderProvider renderProvider, int jitterBufferLength, int jitterBufferMaxLength) {
        setLink(link);
        setNegotiatedStream(negotiatedStream);
        setStream(stream);
        setStreamIndex(streamIndex);
        setCodecs(codecs);
        setRenderProvider(renderProvider);

        for (AudioCodec codec : codecs) {
            // Keys are the payload type in string form, and receive and receivePacket look them up
            // with ByteExtensions.toString of the packet's payload type, so both conversions must
            // give the same string. Two codecs with the same payload type leave only the later one
            // in each map.
            HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);
            // Each payload type gets its own jitter buffer, timed by that codec's clock rate and
            // sized by the two length arguments. Because both maps are filled from the same
            // codecs, a payload type has a jitter buffer exactly when it has a codec.
            HashMapExtensions.getItem(_jitterBufferHash).put(IntegerExtensions.toString(codec.getPayloadType()), new RemoteCaptureJitterBuffer("audio", codec.getClockRate(), jitterBufferLength, jitterBufferMaxLength));
        }

        final RemoteAudioCaptureProvider rtpProvider = this;
        // Exceptions are swallowed so nothing thrown while handling a packet propagates back into
        // the link that raised the event.
        _onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() {
            public void invoke(LinkReceiveRTPArgs e) {
                try {
                    rtpProvider.onLinkReceiveRTP(e);
                }
                catch (Exception ex) {
                }
            }
        };
        final RemoteAudioCaptureProvider rtcpProvider = this;
        _onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>() {
            public void invoke(LinkReceiveRTCPArgs e) {
                try {
                    rtcpProvider.onLinkReceiveRTCP(e);
                }
                catch (Exception ex) {
                }
            }
        };
    }

    private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
    private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;
    /**
     * When true, depacketized payloads are raised as frames without decoding, and _lastFrameLength
     * is never set.
     */
    private boolean _bypassDecode;
    private Link _link;
    private Stream _negotiatedStream;
    private AudioStream _stream;
    private int _streamIndex;
    private AudioCodec[] _codecs;
    private RemoteAudioRenderProvider _renderProvider;
    /**
     * When true, sequence gaps produce no concealment frames.
     */
    private boolean _disablePLC;

    @Override
    public void destroy() {
        // Each codec is destroyed on its own, so a failure is logged and the loop goes on to the
        // rest.
        for (AudioCodec codec : getCodecs()) {
            Log.infoFormat("Destroying audio decoder: {0}", codec.getKey());
            try {
                codec.destroyInternal();
            }
            catch (Exception ex) {
                Log.error(StringExtensions.format("Could not destroy audio decoder: {0}", codec.getKey()), ex);
            }
        }
    }

    @Override
    public void initialize(AudioCaptureInitializeArgs captureArgs) {
    }

    public boolean getBypassDecode() {
        return _bypassDecode;
    }

    public AudioCodec[] getCodecs() {
        return _codecs;
    }

    /**
     * Gives a single name, the remote peer's id, or an empty array when no link is set.
     */
    public String[] getDeviceNames() {
        if (getLink() == null) {
            return new String[0];
        }
        return new String[] { getLink().getPeerId() };
    }

    public boolean getDisablePLC() {
        return _disablePLC;
    }

    public String getLabel() {
        ArrayList<String> codecs = new ArrayList<String>();
        for (AudioCodec codec : getCodecs()) {
            codecs.add(codec.getEncodingName());
        }
        // For codecs named "opus" and "PCMU" the label is "Remote Audio Capture (opus, PCMU)".
        return StringExtensions.format("Remote Audio Capture ({0})", StringExtensions.join(", ", codecs.toArray(new String[] {})));
    }

    public Link getLink() {
        return _link;
    }

    public Stream getNegotiatedStream() {
        return _negotiatedStream;
    }

    public RemoteAudioRenderProvider getRenderProvider() {
        return _renderProvider;
    }

    public AudioStream getStream() {
        return _stream;
    }

    public int getStreamIndex() {
        return _streamIndex;
    }

    /**
     * RTCP is filtered by stream type only, not by stream index. Codecs skip it while muted, but
     * the packets still go to the render provider's queue.
     */
    private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e) {
        try {
            StreamType streamType = e.getStream().getType();
            if (streamType != null && streamType.equals(StreamType.Audio)) {
                if (!super.getIsMuted()) {
                    for (AudioCodec codec : getCodecs()) {
                        codec.processRTCP(e.getPackets());
                    }
                }
                if (getRenderProvider() != null) {
                    getRenderProvider().enqueueRtcpPackets(e.getPackets());
                }
            }
        }
        catch (Exception ex) {
            Log.error("Could not capture remote audio RTCP frame.", ex);
        }
    }

    private void onLinkReceiveRTP(LinkReceiveRTPArgs e) {
        // A probability of 0 skips the random draw entirely. A dropped packet also skips the
        // delayed-queue flush below on this call.
        if (getDropPacketProbability() == 0 || !super.shouldDropPacket(getDropPacketProbability())) {
            // One timestamp serves both to schedule a delayed packet and to decide which held
            // packets are ready.
            long utcNowTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
            // For example, a delay of 250 ms adds 250 * 10000 = 2,500,000 ticks to the current
            // time.
            if (getDelayPacketProbability() != 0 && super.shouldDelayPacket(getDelayPacketProbability())) {
                // packet delay is in milliseconds, converted to ticks
                _delayedReceives.add(new RemoteCaptureDelayedReceiveArgs(e, utcNowTicks + (super.getPacketDelay(getDelayPacketMaximum()) * 10000)));
            }
            else {
                receive(e);
            }
            // Held packets are released only when a new packet arrives, so a ready packet waits
            // for the next arrival and may reach receive after newer packets.
            for (int i = 0; i < ArrayListExtensions.getCount(_delayedReceives); i++) {
                RemoteCaptureDelayedReceiveArgs delayedArgs = ArrayListExtensions.getItem(_delayedReceives).get(i);
                if (delayedArgs.isReady(utcNowTicks)) {
                    ArrayListExtensions.removeAt(_delayedReceives, i);
                    // Stepping back after removeAt keeps the element that slid into slot i from
                    // being skipped.
                    i--;
                    receive(delayedArgs.getReceiveArgs());
                }
            }
        }
    }

    private void processPacket(RTPPacket packet) {
        int framesDropped = updateSequenceNumber(packet);
        // Concealment needs a frame length from an earlier decode. With bypassDecode on from the
        // start, _lastFrameLength stays -1 and no concealment is added. For example, if the
        // sequence delta from 100 to 103 is 3, framesDropped is 2, and two zero-filled frames are
        // raised before packet 103 is decoded.
        if (framesDropped > 0 && !getDisablePLC() && _lastFrameLength > -1) {
            Log.infoFormat("Adding {0} frames of loss concealment to incoming audio stream. Packet sequence violated.", IntegerExtensions.toString(framesDropped));
            for (int i = 0; i < framesDropped; i++) {
                super.raiseFrame(new AudioBuffer(new byte[_lastFrameLength]));
            }
        }
        receivePacket(packet);
    }

    private void receive(LinkReceiveRTPArgs e) {
        try {
            StreamType streamType = e.getStream().getType();
            // Muted packets, packets from other stream types and packets for other stream indexes
            // are discarded, not buffered.
            if (!super.getIsMuted() && streamType != null && streamType.equals(StreamType.Audio) && e.getStreamIndex() == getStreamIndex()) {
                RemoteCaptureJitterBuffer jitterBuffer = null;
                Holder<RemoteCaptureJitterBuffer> jitterBufferHolder = new Holder<RemoteCaptureJitterBuffer>(jitterBuffer);
                if (HashMapExtensions.tryGetValue(_jitterBufferHash, ByteExtensions.toString(e.getPacket().getPayloadType()), jitterBufferHolder)) {
                    jitterBuffer = jitterBufferHolder.getValue();
                    // A late packet is rejected by push, but pull still runs and may release
                    // packets that were already waiting.
                    if (!jitterBuffer.push(e.getPacket())) {
                        Log.debug("Discarding late audio packet.");
                    }
                    // pull can yield none, one or several packets, and each goes through gap
                    // detection and decoding in the order returned.
                    for (RTPPacket packet : jitterBuffer.pull()) {
                        processPacket(packet);
                    }
                }
                else {
                    // No jitter buffer means no codec for this payload type either, so this only
                    // advances the sequence tracking, and possibly the concealment. receivePacket
                    // finds no codec and raises nothing.
                    processPacket(e.getPacket());
                }
            }
        }
        catch (Exception ex) {
            Log.error("Could not capture remote audio frame.", ex);
        }
    }

    private void receivePacket(RTPPacket packet) {
        AudioCodec codec = null;
        Holder<AudioCodec> codecHolder = new Holder<AudioCodec>(codec);
        if (HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(packet.getPayloadType()), codecHolder)) {
            codec = codecHolder.getValue();
            // A null result means there is no frame to raise for this packet.
            byte[] encodedFrame = codec.depacketize(packet);
            if (encodedFrame != null) {
                if (getBypassDecode()) {
                    // In bypass mode the still-encoded bytes are raised as the frame, and
                    // _lastFrameLength is left unchanged.
                    super.raiseFrame(new AudioBuffer(encodedFrame));
                }
                else {
                    AudioBuffer frame = codec.decodeInternal(encodedFrame);
                    if (frame != null) {
                        // Remembered so that later concealment frames match the size of the last
                        // decoded frame.
                        _lastFrameLength = frame.getLength();
                        // Previous buffers returned with the frame are raised first so they keep
                        // their order ahead of it.
                        if (frame.getPreviousBuffers() != null) {
                            for (AudioBuffer prevFrame : frame.getPreviousBuffers()) {
                                super.raiseFrame(prevFrame);
                            }
                        }
                        super.raiseFrame(frame);
                    }
                }
            }
        }
    }

    public void setBypassDecode(boolean value) {
        _bypassDecode = value;
    }

    private void setCodecs(AudioCodec[] value) {
        _codecs = value;
    }

    public void setDisablePLC(boolean value) {
        _disablePLC = value;
    }

    private void setLink(Link value) {
        _link = value;
    }

    private void setNegotiatedStream(Stream value) {
        _negotiatedStream = value;
    }

    private void setRenderProvider(RemoteAudioRenderProvider value) {
        _renderProvider = value;
    }

    private void setStream(AudioStream value) {
        _stream = value;
    }

    private void setStreamIndex(int value) {
        _streamIndex = value;
    }

    /**
     * Removing before adding means a repeated start leaves one subscription per handler rather
     * than two. It always returns true.
     */
    public boolean start() {
        getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        return true;
    }

    public void stop() {
        getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
    }

    public int getDelayPacketMaximum() {
        return __delayPacketMaximum;
    }
    private int __delayPacketMaximum = 0;
    public int getDelayPacketProbability() {
        return __delayPacketProbability;
    }
    private int __delayPacketProbability = 0;
    public int getDropPacketProbability() {
        return __dropPacketProbability;
    }
    private int __dropPacketProbability = 0;
    public void setDelayPacketMaximum(int value) {
        // Negative values are clamped to 0.
        __delayPacketMaximum = MathAssistant.max(value, 0);
    }
    public void setDelayPacketProbability(int value) {
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        __delayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }
    public void setDropPacketProbability(int value) {
        __dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    private HashMap<String, AudioCodec> _codecHash = new HashMap<String, AudioCodec>();
    private HashMap<String, RemoteCaptureJitterBuffer> _jitterBufferHash = new HashMap<String, RemoteCaptureJitterBuffer>();

    private ArrayList<RemoteCaptureDelayedReceiveArgs> _delayedReceives = new ArrayList<RemoteCaptureDelayedReceiveArgs>();

    private int _lastFrameLength = -1;
    /**
     * -1 means no packet has been seen yet, so the first packet counts as no loss.
     */
    private int _lastSequenceNumber = -1;

    /**
     * Returns the sequence delta minus one. The next packet in order gives 0, while a duplicate or
     * reordered packet gives zero or less, which processPacket ignores. The last number is
     * overwritten even for packets that arrive out of order.
     */
    private int updateSequenceNumber(RTPPacket packet) {
        int framesDropped = 0;

        if (_lastSequenceNumber > -1) {
            framesDropped = RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), _lastSequenceNumber) - 1;
        }
        _lastSequenceNumber = packet.getSequenceNumber();

        return framesDropped;
    }

}
