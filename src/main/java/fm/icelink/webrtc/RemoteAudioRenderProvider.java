/*
 * Sends locally rendered audio to the remote peer as RTP over a link, and holds RTCP packets
 * handed over by the capture side until they are dequeued. render takes each frame's encoded data
 * for the registration's key, or the raw data in bypass mode. It packetizes that data with the
 * packetizer codec made in the constructor, numbers any packet lacking a sequence number, and
 * passes each packet to sendPacket, which applies the configured drop and delay probabilities. The
 * RTCP queue is guarded by its own lock; the sending state is not.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.DateExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.MathAssistant;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

import java.util.ArrayList;

class RemoteAudioRenderProvider extends AudioRenderProvider {

    public RemoteAudioRenderProvider(Conference conference, Link link, AudioStream stream, StreamFormat format, AudioRegistration registration) throws Exception {
        setConference(conference);
        setLink(link);
        setStream(stream);
        setFormat(format);
        setRegistration(registration);
        Log.infoFormat("Creating audio packetizer: {0}", registration.getKey());
        try {
            // If creation fails, the error is logged and _packetizer stays null, so construction
            // still succeeds but render sends nothing.
            _packetizer = registration.createCodec(CodecUsage.Packetizer, conference, link, link.getPeerId(), link.getPeerState());
        }
        catch (Exception ex) {
            Log.error(StringExtensions.format("Could not create audio packetizer: {0}", registration.getKey()), ex);
        }
    }

    private boolean _bypassEncode;
    private Conference _conference;
    private Link _link;
    private AudioStream _stream;
    private StreamFormat _format;
    private AudioRegistration _registration;
    private AudioCodec _packetizer;

    @Override
    public void destroy() {
        if (_packetizer != null) {
            Log.infoFormat("Destroying audio packetizer: {0}", _packetizer.getKey());
            try {
                _packetizer.destroyInternal();
            }
            catch (Exception ex) {
                Log.error(StringExtensions.format("Could not destroy audio packetizer: {0}", _packetizer.getKey()), ex);
            }
        }
    }

    @Override
    public void initialize(AudioRenderInitializeArgs renderArgs) {
    }

    public boolean getBypassEncode() {
        return _bypassEncode;
    }

    public Conference getConference() {
        return _conference;
    }

    public StreamFormat getFormat() {
        return _format;
    }

    public Link getLink() {
        return _link;
    }

    public AudioRegistration getRegistration() {
        return _registration;
    }

    public AudioStream getStream() {
        return _stream;
    }

    /**
     * Returns the current number and then advances it, wrapping from 65535 to 0 to stay in the
     * 16-bit RTP range.
     */
    private int incrementSequenceNumber() {
        int sequenceNumber = _sendSequenceNumber;
        _sendSequenceNumber++;
        if (_sendSequenceNumber == 65536) {
            _sendSequenceNumber = 0;
        }
        return sequenceNumber;
    }

    public void render(AudioBuffer frame) {
        try {
            if (!super.getIsMuted()) {
                // Bypass mode sends the raw data as one frame. Otherwise there is one packetizer
                // call per entry of the encoded data, and a null result sends nothing.
                byte[][] encodedFrames = getBypassEncode() ? new byte[][] { frame.getData() } : frame.getEncodedData(getRegistration().getKey());
                if (encodedFrames != null) {
                    for (byte[] encodedFrame : encodedFrames) {
                        if (_packetizer != null) {
                            RTPPacket[] packets = _packetizer.packetize(encodedFrame);
                            if (packets != null) {
                                for (RTPPacket packet : packets) {
                                    // A negative sequence number marks a packet the packetizer
                                    // left unnumbered. Numbers the packetizer set are kept as they
                                    // are.
                                    if (packet.getSequenceNumber() < 0) {
                                        packet.setSequenceNumber(incrementSequenceNumber());
                                    }
                                    sendPacket(packet, getFormat());
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.error("Could not render remote audio frame.", ex);
        }
    }

    private void sendPacket(RTPPacket packet, StreamFormat format) throws Exception {
        // The drop and delay handling works as on the capture side: a dropped packet also skips
        // the flush, and delayed packets go out only when a later packet is sent.
        if (getDropPacketProbability() == 0 || !super.shouldDropPacket(getDropPacketProbability())) {
            long utcNowTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
            // For example, a delay of 100 ms adds 1,000,000 ticks to the current time.
            if (getDelayPacketProbability() != 0 && super.shouldDelayPacket(getDelayPacketProbability())) {
                // packet delay is in milliseconds, converted to ticks
                _delayedPackets.add(new RemoteRenderDelayedPacket(packet, format, utcNowTicks + (super.getPacketDelay(getDelayPacketMaximum()) * 10000)));
            }
            else {
                getLink().sendRTP(getStream(), format, packet);
            }
            for (int i = 0; i < ArrayListExtensions.getCount(_delayedPackets); i++) {
                RemoteRenderDelayedPacket delayedPacket = ArrayListExtensions.getItem(_delayedPackets).get(i);
                if (delayedPacket.isReady(utcNowTicks)) {
                    ArrayListExtensions.removeAt(_delayedPackets, i);
                    // Stepping back after removeAt keeps the next element from being skipped.
                    i--;
                    // A delayed packet is sent with the format stored alongside it, but with the
                    // stream as it is when sent.
                    getLink().sendRTP(getStream(), delayedPacket.getFormat(), delayedPacket.getPacket());
                }
            }
        }
    }

    public void setBypassEncode(boolean value) {
        _bypassEncode = value;
    }

    private void setConference(Conference value) {
        _conference = value;
    }

    private void setFormat(StreamFormat value) {
        _format = value;
    }

    private void setLink(Link value) {
        _link = value;
    }

    private void setRegistration(AudioRegistration value) {
        _registration = value;
    }

    private void setStream(AudioStream value) {
        _stream = value;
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
        __delayPacketMaximum = MathAssistant.max(value, 0);
    }
    public void setDelayPacketProbability(int value) {
        __delayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }
    public void setDropPacketProbability(int value) {
        __dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    /**
     * Random starting sequence number. incrementSequenceNumber counts up from it and wraps at
     * 65536.
     */
    private int _sendSequenceNumber = LockedRandomizer.next(0xfc00) + 0x200;
    private ArrayList<RemoteRenderDelayedPacket> _delayedPackets = new ArrayList<RemoteRenderDelayedPacket>();

    /**
     * The copy and the clear happen under one lock, so each queued packet is returned once. It
     * returns an empty array when nothing is queued.
     */
    public RTCPPacket[] dequeueRtcpPackets() {
        RTCPPacket[] rtcpPackets;
        synchronized (_rtcpPacketsLock) {
            rtcpPackets = _rtcpPackets.toArray(new RTCPPacket[] {});
            _rtcpPackets.clear();
        }
        return rtcpPackets;
    }

    /**
     * Called by the capture provider as RTCP arrives, and appends packets in arrival order.
     */
    public void enqueueRtcpPackets(RTCPPacket[] packets) {
        synchronized (_rtcpPacketsLock) {
            ArrayListExtensions.addRange(_rtcpPackets, packets);
        }
    }

    private Object _rtcpPacketsLock = new Object();
    private ArrayList<RTCPPacket> _rtcpPackets = new ArrayList<RTCPPacket>();

}
