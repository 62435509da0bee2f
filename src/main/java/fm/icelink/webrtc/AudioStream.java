/*
 * Sends the local media stream's audio to each peer and plays each peer's audio, driven by three
 * link events. Link init asks the local stream for a render provider and stores it on the link
 * under the stream index. Link up pairs the peer's formats with the static registrations. It
 * attaches a remote render provider that feeds the first local audio track to the peer. It builds
 * decoders and a jitter-buffered remote capture provider and adds that as a track of the link's
 * remote stream, played by the stored provider. Link down undoes this, so init must run before up
 * for local playback to happen.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.EmptyFunction;
import fm.Log;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

import java.util.ArrayList;

/**
 * Represents an audio stream: sends the local media stream's audio to each peer and plays each
 * peer's audio through a render provider from the local media stream. It offers 16-bit PCM
 * (RTP "L16", RFC 3551) at the capture rate and channels.
 */
public class AudioStream extends BaseWebRTCStream {
    /**
     * Registry shared by every AudioStream; getStreamFormats and onStreamLinkUp both read it, so
     * the formats offered and the formats matched on link up come from the same list, in the same
     * order.
     */
    private static ArrayList<AudioRegistration> _registrations = new ArrayList<AudioRegistration>();

    static {
        AudioRegistration pcm = new AudioRegistration();
        pcm.setEncodingName("L16");
        // Clock rate and channels are copied once when the class loads, so capture settings
        // changed later do not reach this registration or the formats offered.
        pcm.setClockRate(AudioCodec.getCaptureClockRate());
        pcm.setChannels(AudioCodec.getCaptureChannels());
        pcm.setStaticPayloadType(-1);
        // Each invoke returns a new PcmCodec, so every encoder and every decoder gets its own
        // instance.
        pcm.setCreateCodecCallback(new EmptyFunction<AudioCodec>() {
            public AudioCodec invoke() {
                return new PcmCodec();
            }
        });
        _registrations.add(pcm);
    }

    /** The jitter buffer's target and maximum size, in milliseconds. */
    private static final int _jitterBufferLength = 100;
    /**
     * Both lengths go unchanged to the RemoteAudioCaptureProvider built on link up.
     */
    private static final int _jitterBufferMaxLength = 300;

    private LocalMediaStream _localStream;

    public AudioStream(LocalMediaStream localStream) throws Exception {
        this(localStream, true);
    }

    /**
     * @param localStream The LocalMediaStream that this stream's audio comes from.
     * @param offerDtls Whether to offer DTLS to negotiate the keys.
     */
    public AudioStream(LocalMediaStream localStream, boolean offerDtls) throws Exception {
        // getStreamFormats runs before the null check below, because the super call must come
        // first.
        super(StreamType.Audio, StreamProtocol.Rtp, getStreamFormats(), offerDtls);
        if (localStream == null) {
            throw new Exception("localStream cannot be null.");
        }
        _localStream = localStream;
        final AudioStream stream = this;
        super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() {
            public void invoke(StreamLinkInitArgs e) {
                stream.onStreamLinkInit(e);
            }
        });
        super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() {
            public void invoke(StreamLinkUpArgs e) {
                stream.onStreamLinkUp(e);
            }
        });
        super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() {
            public void invoke(StreamLinkDownArgs e) {
                stream.onStreamLinkDown(e);
            }
        });
    }

    /**
     * One StreamFormat per registration, in list order; a static payload type of -1 is passed
     * through as it is.
     */
    private static StreamFormat[] getStreamFormats() throws Exception {
        ArrayList<StreamFormat> formats = new ArrayList<StreamFormat>();
        for (AudioRegistration registration : _registrations) {
            formats.add(new StreamFormat(registration.getStaticPayloadType(), registration.getEncodingName(), registration.getClockRate(), registration.getEncodingParameters()));
        }
        return formats.toArray(new StreamFormat[0]);
    }

    /**
     * Asks the local media stream for the provider that will play this peer's audio.
     */
    private void onStreamLinkInit(StreamLinkInitArgs e) {
        try {
            SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> create = _localStream.getCreateAudioRenderProvider();
            // A missing callback is taken as a stopped local stream: nothing is stored on the
            // link, so link up finds no local provider and the peer's track gets no renderer.
            if (create == null) {
                Log.error("Audio stream initialized for a new peer link, but local media stream has been stopped!");
                return;
            }
            CreateAudioRenderProviderArgs args = new CreateAudioRenderProviderArgs();
            args.setPeerId(e.getPeerId());
            args.setPeerState(e.getPeerState());
            AudioRenderProvider provider = create.invoke(args);
            if (provider == null) {
                Log.warn("Audio stream initialized for a new peer link, but no audio render provider could be found. Incoming audio will be discarded.");
            }
            else {
                // Stored under this stream index; onStreamLinkUp reads it back with the same
                // index.
                LinkExtensions.setLocalAudioRenderProvider(e.getLink(), provider, e.getStreamIndex());
            }
        }
        catch (Exception ex) {
            Log.error("Could not process audio stream link init event.", ex);
        }
    }

    /**
     * Pairs the peer's formats with registrations (the first pair is used to send), sends the
     * first local audio track to the peer and adds the peer's audio as a track of the link's
     * remote stream, played by the provider from link init.
     */
    private void onStreamLinkUp(StreamLinkUpArgs e) {
        try {
            if (e.getNegotiatedStream() == null) {
                Log.error("Could not find negotiated audio stream. Perhaps the peer did not include an audio stream in their offer/answer.");
                return;
            }
            ArrayList<StreamFormat> formats = new ArrayList<StreamFormat>();
            ArrayList<AudioRegistration> registrations = new ArrayList<AudioRegistration>();
            for (StreamFormat format : e.getNegotiatedStream().getFormats()) {
                for (AudioRegistration registration : _registrations) {
                    String parameters = registration.getEncodingParameters();
                    // Names match case-insensitively, clock rates exactly, and encoding parameters
                    // exactly, with null matching only null. A peer format "l16"/48000/"2" pairs
                    // with an L16 48000 stereo registration, but a mono format with null
                    // parameters does not. Formats and registrations are appended together, so
                    // index i in both lists is one pair, in the peer's order.
                    if (StringExtensions.toLower(registration.getEncodingName()).equals(StringExtensions.toLower(format.getEncodingName()))
                        && registration.getClockRate() == format.getClockRate()
                        && (parameters == null ? format.getEncodingParameters() == null : parameters.equals(format.getEncodingParameters()))) {
                        formats.add(format);
                        registrations.add(registration);
                    }
                }
            }
            // Without a pair, nothing is attached: no remote render provider, no decoders and no
            // track.
            if (ArrayListExtensions.getCount(registrations) == 0) {
                return;
            }
            AudioRegistration firstRegistration = registrations.get(0);
            MediaStream remoteStream = LinkExtensions.getInsertRemoteStream(e.getLink());

            RemoteAudioRenderProvider remoteRender = null;
            // Audio is sent only when the local stream has an audio track; otherwise remoteRender
            // stays null and is passed as null to the capture provider.
            if (ArrayExtensions.getLength(_localStream.getAudioTracks()) > 0) {
                // The first pair (the peer's first listed format that is registered) is the one
                // used to send.
                remoteRender = new RemoteAudioRenderProvider(e.getConference(), e.getLink(), this, formats.get(0), firstRegistration);
                LinkExtensions.setRemoteAudioRenderProvider(e.getLink(), remoteRender, e.getStreamIndex());
                try {
                    // A failed initialize is only logged; the provider is still added to the local
                    // track below.
                    remoteRender.initializeInternal(renderArgs(remoteStream, firstRegistration));
                }
                catch (Exception ex) {
                    Log.error("Could not initialize remote audio render provider.", ex);
                }
                _localStream.getAudioTracks()[0].addAudioRender(remoteRender);
            }

            ArrayList<AudioCodec> decoders = new ArrayList<AudioCodec>();
            for (int i = 0; i < ArrayListExtensions.getCount(registrations); i++) {
                try {
                    // createCodec sets the static payload type; the next line replaces it with the
                    // payload type the peer negotiated for this format. A decoder that cannot be
                    // created is skipped, so there may be fewer decoders than pairs.
                    AudioCodec decoder = registrations.get(i).createCodec(CodecUsage.Decoder, e.getConference(), e.getLink(), e.getLink().getPeerId(), e.getLink().getPeerState());
                    decoder.setPayloadType(formats.get(i).getPayloadType());
                    decoders.add(decoder);
                }
                catch (Exception ex) {
                    Log.error(StringExtensions.format("Could not create audio decoder: {0}", registrations.get(i).getKey()), ex);
                }
            }
            // Jitter buffer target 100 ms, maximum 300 ms.
            RemoteAudioCaptureProvider remoteCapture = new RemoteAudioCaptureProvider(e.getLink(), e.getNegotiatedStream(), this, e.getStreamIndex(), decoders.toArray(new AudioCodec[0]), remoteRender, _jitterBufferLength, _jitterBufferMaxLength);
            try {
                remoteCapture.startInternal();
            }
            catch (Exception ex) {
                Log.error("Could not start remote audio capture provider.", ex);
            }

            // The provider stored at link init, or null when none was found there.
            AudioRenderProvider localRender = LinkExtensions.getLocalAudioRenderProvider(e.getLink(), e.getStreamIndex());
            if (localRender != null) {
                try {
                    // Both renderers are initialized with the first registration's clock rate and
                    // channels, not with values from the negotiated format.
                    localRender.initializeInternal(renderArgs(remoteStream, firstRegistration));
                }
                catch (Exception ex) {
                    Log.error("Could not initialize local audio render provider.", ex);
                }
            }
            MediaStreamTrack track = MediaStreamTrack.fromAudioCapture(remoteCapture, false);
            if (localRender != null) {
                track.addAudioRender(localRender);
            }
            remoteStream.addAudioTrack(track);
        }
        catch (Exception ex) {
            Log.error("Could not process audio stream link up event.", ex);
        }
    }

    private AudioRenderInitializeArgs renderArgs(MediaStream remoteStream, AudioRegistration registration) {
        AudioRenderInitializeArgs args = new AudioRenderInitializeArgs();
        args.setLocalStream(_localStream);
        args.setRemoteStream(remoteStream);
        args.setClockRate(registration.getClockRate());
        args.setChannels(registration.getChannels());
        return args;
    }

    /**
     * Ends the link's remote stream and detaches what link up attached.
     */
    private void onStreamLinkDown(StreamLinkDownArgs e) {
        try {
            // The remote stream is taken off the link before it is ended.
            MediaStream remoteStream = LinkExtensions.getDeleteRemoteStream(e.getLink());
            if (remoteStream != null) {
                remoteStream.end();
            }
            // Looked up under the same stream index link up used to store it.
            RemoteAudioRenderProvider remoteRender = LinkExtensions.getRemoteAudioRenderProvider(e.getLink(), e.getStreamIndex());
            if (remoteRender != null) {
                // Only track 0 was given this provider on link up, so only track 0 is checked
                // here.
                if (ArrayExtensions.getLength(_localStream.getAudioTracks()) > 0) {
                    _localStream.getAudioTracks()[0].removeAudioRender(remoteRender);
                }
                // destroyInternal destroys only on its first call, so a repeated link down does
                // not destroy twice.
                remoteRender.destroyInternal();
                LinkExtensions.unsetRemoteAudioRenderProvider(e.getLink(), e.getStreamIndex());
            }
            // The local render provider is detached from the link but not destroyed here.
            LinkExtensions.unsetLocalAudioRenderProvider(e.getLink(), e.getStreamIndex());
        }
        catch (Exception ex) {
            Log.error("Could not process audio stream link down event.", ex);
        }
    }
}
