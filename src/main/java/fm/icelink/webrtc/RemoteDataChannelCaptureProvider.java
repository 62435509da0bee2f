/*
 * Turns RTP packets for the application stream at this provider's index into data-channel frames,
 * and passes RTCP for application streams to every codec and to the paired render provider. Once
 * start subscribes the handlers to the link, each RTP packet is matched to a codec by payload
 * type, depacketized, and decoded together with the original packet. Non-null results are raised
 * as frames. There is no jitter buffering, no simulated loss or delay and no mute check on this
 * path.
 */
package fm.icelink.webrtc;

import fm.ByteExtensions;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

class RemoteDataChannelCaptureProvider extends DataChannelCaptureProvider {

    public RemoteDataChannelCaptureProvider(Link link, int streamIndex, DataChannelCodec[] codecs, RemoteDataChannelRenderProvider renderProvider) {
        setLink(link);
        setStreamIndex(streamIndex);
        setCodecs(codecs);
        setRenderProvider(renderProvider);
        for (DataChannelCodec codec : codecs) {
            // Keyed by the payload type in string form, which lookups reproduce with
            // ByteExtensions.toString. A later codec with the same payload type replaces the
            // earlier one.
            HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);
        }
        final RemoteDataChannelCaptureProvider rtpProvider = this;
        // Exceptions are swallowed so handling errors never propagate into the link's event
        // raising.
        _onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() {
            public void invoke(LinkReceiveRTPArgs e) {
                try {
                    rtpProvider.onLinkReceiveRTP(e);
                }
                catch (Exception ex) {
                }
            }
        };
        final RemoteDataChannelCaptureProvider rtcpProvider = this;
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
    private Link _link;
    private int _streamIndex;
    private DataChannelCodec[] _codecs;
    private RemoteDataChannelRenderProvider _renderProvider;

    @Override
    public void destroy() {
        // Each codec is destroyed separately, so a failure is logged and the rest are still
        // destroyed.
        for (DataChannelCodec codec : getCodecs()) {
            Log.infoFormat("Destroying data-channel decoder: {0}", codec.getKey());
            try {
                codec.destroyInternal();
            }
            catch (Exception ex) {
                Log.error(StringExtensions.format("Could not destroy data-channel decoder: {0}", codec.getKey()), ex);
            }
        }
    }

    @Override
    public void initialize(DataChannelCaptureInitializeArgs captureArgs) {
    }

    public DataChannelCodec[] getCodecs() {
        return _codecs;
    }

    public String getLabel() {
        ArrayList<String> codecs = new ArrayList<String>();
        for (DataChannelCodec codec : getCodecs()) {
            codecs.add(codec.getEncodingName());
        }
        // For a single codec named "x" the label is "Remote Data Channel Capture (x)".
        return StringExtensions.format("Remote Data Channel Capture ({0})", StringExtensions.join(", ", codecs.toArray(new String[] {})));
    }

    public Link getLink() {
        return _link;
    }

    public RemoteDataChannelRenderProvider getRenderProvider() {
        return _renderProvider;
    }

    public int getStreamIndex() {
        return _streamIndex;
    }

    /**
     * RTCP is filtered by stream type only, so packets for any application stream index reach
     * every codec and the render provider's queue.
     */
    private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e) {
        try {
            StreamType streamType = e.getStream().getType();
            if (streamType != null && streamType.equals(StreamType.Application)) {
                for (DataChannelCodec codec : getCodecs()) {
                    codec.processRTCP(e.getPackets());
                }
                if (getRenderProvider() != null) {
                    getRenderProvider().enqueueRtcpPackets(e.getPackets());
                }
            }
        }
        catch (Exception ex) {
            Log.error("Could not capture remote data channel RTCP frame.", ex);
        }
    }

    private void onLinkReceiveRTP(LinkReceiveRTPArgs e) {
        try {
            StreamType streamType = e.getStream().getType();
            // Packets from other stream types or stream indexes are ignored.
            if (streamType != null && streamType.equals(StreamType.Application) && e.getStreamIndex() == getStreamIndex()) {
                DataChannelCodec codec = null;
                Holder<DataChannelCodec> codecHolder = new Holder<DataChannelCodec>(codec);
                // A payload type with no matching codec is dropped without logging.
                if (HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(e.getPacket().getPayloadType()), codecHolder)) {
                    codec = codecHolder.getValue();
                    byte[] encodedFrame = codec.depacketize(e.getPacket());
                    if (encodedFrame != null) {
                        // Decoding gets the RTP packet as well as the payload, and a null result
                        // raises nothing.
                        DataChannelBuffer frame = codec.decodeInternal(encodedFrame, e.getPacket());
                        if (frame != null) {
                            super.raiseFrame(frame);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.error("Could not capture remote data channel frame.", ex);
        }
    }

    private void setCodecs(DataChannelCodec[] value) {
        _codecs = value;
    }

    private void setLink(Link value) {
        _link = value;
    }

    private void setRenderProvider(RemoteDataChannelRenderProvider value) {
        _renderProvider = value;
    }

    private void setStreamIndex(int value) {
        _streamIndex = value;
    }

    /**
     * Removing before adding keeps a repeated start from subscribing the handlers twice.
     */
    public void start() {
        getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
    }

    public void stop() {
        getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
    }

    private HashMap<String, DataChannelCodec> _codecHash = new HashMap<String, DataChannelCodec>();

}
