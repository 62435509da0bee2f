package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.EmptyFunction;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.SDPAttribute;
import fm.icelink.SDPMediaDescription;
import fm.icelink.SDPMessage;
import fm.icelink.SDPRtcpFeedbackAttribute;
import fm.icelink.SDPRtpMapAttribute;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents a video stream.
 */
public class VideoStream extends BaseWebRTCStream
{
    private static VideoCodec createJpegCodec()
    {
        return new JpegCodec();
    }

    private static VideoCodec createRedCodec()
    {
        return new RedCodec();
    }

    private static VideoCodec createUlpFecCodec()
    {
        return new UlpFecCodec();
    }

    /**
     * Gets a value that indicates whether video encode or decode operations should be bypassed.
     * Default value is false.
     *
     * @return The result.
     */
    public boolean getBypassCodec()
    {
        // True when either direction is bypassed, so after setBypassCodec(false) it reads false
        // only if neither direction was set separately afterwards.
        return (getBypassEncode() || getBypassDecode());
    }

    private boolean _bypassDecode;
    /**
     * Gets a value that indicates whether video decode operations should be bypassed.
     * Incoming video frames will be discarded without processing. Default value is false.
     *
     * @return The result.
     */
    public boolean getBypassDecode()
    {
        return _bypassDecode;
    }

    private boolean _bypassEncode;
    /**
     * Gets a value that indicates whether video encode operations should be bypassed.
     * Outgoing video frames will be discarded without processing. Default value is false.
     *
     * @return The result.
     */
    public boolean getBypassEncode()
    {
        return _bypassEncode;
    }

    /**
     * <para>
     * Gets the outgoing video emulated network delay maximum, in milliseconds. Default value is 0.
     * Same as VideoStream.OutgoingDelayPacketMaximum.
     * </para>
     * <para>
     * When a local MediaStream's local video stream is sent to a peer, one or more video tracks is
     * available in the local video stream. For every video track that exists in the stream, every
     * packet sent for that particular track has an X% probability of being delayed from X to Y
     * milliseconds, where Y is the maximum delay and X is a random value between 0 and Y.
     * </para>
     *
     * @return The result.
     */
    public int getDelayPacketMaximum()
    {
        return getOutgoingDelayPacketMaximum();
    }

    /**
     * <para>
     * Gets the outgoing video emulated network delay packet probability, in percent. Default value is 0.
     * Same as VideoStream.OutgoingDelayPacketProbability.
     * </para>
     * <para>
     * When a local MediaStream's local video stream is sent to a peer, one or more video tracks is
     * available in the local video stream. For every video track that exists in the stream, every
     * packet sent for that particular track has an X% probability of being delayed from 0 to
     * VideoStream.DelayPacketMaximum milliseconds.
     * </para>
     *
     * @return The result.
     */
    public int getDelayPacketProbability()
    {
        return getOutgoingDelayPacketProbability();
    }

    private boolean _disableFEC;
    /**
     * Gets a value that indicates whether incoming video FEC packets will be discarded rather than processed. Default value is false.
     *
     * @return The result.
     */
    public boolean getDisableFEC()
    {
        return _disableFEC;
    }

    private boolean _disablePLI;
    /**
     * Gets a value that indicates whether picture loss indication (PLI) requests are disabled. Support for
     * PLI on the receiver may not be implemented by all WebRTC clients. When PLI requests are
     * disabled, the receiver is simulated to have a negative response to a request. Default is false.
     *
     * @return The result.
     */
    public boolean getDisablePLI()
    {
        return _disablePLI;
    }

    /**
     * <para>
     * Gets the outgoing video emulated network drop packet probability, in percent. Default value is 0.
     * Same as VideoStream.OutgoingDropPacketProbability.
     * </para>
     * <para>
     * When a local MediaStream's local video stream is sent to a peer, one or more video tracks is
     * available in the local video stream. For every video track that exists in the stream, every
     * packet sent for that particular track has an X% probability of being dropped.
     * </para>
     *
     * @return The result.
     */
    public int getDropPacketProbability()
    {
        return getOutgoingDropPacketProbability();
    }

    private int __incomingDelayPacketMaximum;
    /**
     * Gets the incoming video emulated network delay maximum, in milliseconds. Default value is 0.
     *
     * @return The result.
     */
    public int getIncomingDelayPacketMaximum()
    {
        return __incomingDelayPacketMaximum;
    }

    private int __incomingDelayPacketProbability;
    /**
     * Gets the incoming video emulated network delay packet probability, in percent. Default value
     * is 0.
     *
     * @return The result.
     */
    public int getIncomingDelayPacketProbability()
    {
        return __incomingDelayPacketProbability;
    }

    private int __incomingDropPacketProbability;
    /**
     * Gets the incoming video emulated network drop packet probability, in percent. Default value
     * is 0.
     *
     * Note that if VideoStream.BypassDecode is true, the incoming video frame will be discarded. If
     * VideoStream.BypassDecode is false, the semi-processed incoming video frame will be discarded.
     *
     * @return The result.
     */
    public int getIncomingDropPacketProbability()
    {
        return __incomingDropPacketProbability;
    }

    private int __jitterBufferLength;
    /**
     * Gets the video jitter buffer target size, in milliseconds. Default value is 100.
     *
     * @return The result.
     */
    public int getJitterBufferLength()
    {
        return __jitterBufferLength;
    }

    private int __jitterBufferMaxLength;
    /**
     * Gets the video jitter buffer maximum size, in milliseconds. Default value is 300.
     *
     * @return The result.
     */
    public int getJitterBufferMaxLength()
    {
        return __jitterBufferMaxLength;
    }

    private static String __jpegEncodingName = "JPEG";
    /**
     * Gets the JPEG encoding name. Default value is JPEG.
     *
     * @return The result.
     */
    public static String getJpegEncodingName()
    {
        return __jpegEncodingName;
    }

    private static int __jpegPayloadType = 26;
    /**
     * Gets the JPEG payload type. Default value is 26.
     *
     * @return The result.
     */
    public static int getJpegPayloadType()
    {
        return __jpegPayloadType;
    }

    private int __outgoingDelayPacketMaximum;
    /**
     * Gets the outgoing video emulated network delay maximum, in milliseconds. Default value is 0.
     *
     * @return The result.
     */
    public int getOutgoingDelayPacketMaximum()
    {
        return __outgoingDelayPacketMaximum;
    }

    private int __outgoingDelayPacketProbability;
    /**
     * Gets the outgoing video emulated network delay packet probability, in percent. Default value
     * is 0.
     *
     * @return The result.
     */
    public int getOutgoingDelayPacketProbability()
    {
        return __outgoingDelayPacketProbability;
    }

    private int __outgoingDropPacketProbability = 0;
    /**
     * Gets the outgoing video emulated network drop packet probability, in percent. Default value
     * is 0.
     *
     * Note that if VideoStream.BypassEncode is true, the outgoing encoded video frame will be discarded.
     * If VideoStream.BypassEncode is false, the unencoded outgoing video frame will be discarded.
     *
     * @return The result.
     */
    public int getOutgoingDropPacketProbability()
    {
        return __outgoingDropPacketProbability;
    }

    private int __percentLossToTriggerFEC;
    /**
     * Gets the percentage of video packet loss to trigger a reaction from FEC. Default value is 5.
     */
    public int getPercentLossToTriggerFEC()
    {
        return __percentLossToTriggerFEC;
    }

    private static String __redEncodingName = "red";
    /**
     * Gets the red encoding name. Default value is red.
     *
     * @return The result.
     */
    public static String getRedEncodingName()
    {
        return __redEncodingName;
    }

    static VideoRegistration[] getRegistrations(String encodingName)
    {
        // Matching ignores case (for example "vp8" matches "VP8"). Every preferred match comes
        // before any non-preferred match, and within each group registration order is kept.
        ArrayList<VideoRegistration> matchRegistrations = new ArrayList<VideoRegistration>();
        // The lists are shared by all instances and changed by registerCodec, so they are copied
        // into a new array under the lock. Callers iterate the copy without holding the lock.
        synchronized ((_registrationsLock))
        {
            for (VideoRegistration registration : _preferredRegistrationsList)
            {
                String registrationEncodingName = StringExtensions.toLower(registration.getEncodingName());
                if (registrationEncodingName == null ? StringExtensions.toLower(encodingName) == null
                        : registrationEncodingName.equals(StringExtensions.toLower(encodingName)))
                {
                    matchRegistrations.add(registration);
                }
            }
            for (VideoRegistration registration : _registrationsList)
            {
                String registrationEncodingName = StringExtensions.toLower(registration.getEncodingName());
                if (registrationEncodingName == null ? StringExtensions.toLower(encodingName) == null
                        : registrationEncodingName.equals(StringExtensions.toLower(encodingName)))
                {
                    matchRegistrations.add(registration);
                }
            }
        }
        return matchRegistrations.toArray(new VideoRegistration[0]);
    }

    private static ArrayList<VideoRegistration> _preferredRegistrationsList = new ArrayList<VideoRegistration>();

    private static ArrayList<VideoRegistration> _registrationsList = new ArrayList<VideoRegistration>();

    /**
     * Same order as the filtered overload: all preferred registrations, then the rest, each in
     * registration order.
     */
    static VideoRegistration[] getRegistrations()
    {
        ArrayList<VideoRegistration> matchRegistrations = new ArrayList<VideoRegistration>();
        synchronized ((_registrationsLock))
        {
            for (VideoRegistration registration : _preferredRegistrationsList)
            {
                matchRegistrations.add(registration);
            }
            for (VideoRegistration registration : _registrationsList)
            {
                matchRegistrations.add(registration);
            }
        }
        return matchRegistrations.toArray(new VideoRegistration[0]);
    }

    private static HashMap<String, VideoRegistration> _registrationsHash = new HashMap<String, VideoRegistration>();

    private static Object _registrationsLock = new Object();

    /**
     * The formats come in registration order with preferred codecs first, so this order is the
     * order the constructor hands to the base stream.
     */
    private static StreamFormat[] getStreamFormats() throws Exception
    {
        ArrayList<StreamFormat> streamFormats = new ArrayList<StreamFormat>();
        for (VideoRegistration registration : getRegistrations())
        {
            streamFormats.add(new StreamFormat(
                registration.getStaticPayloadType(),
                registration.getEncodingName(),
                registration.getClockRate(),
                registration.getEncodingParameters()));
        }
        return streamFormats.toArray(new StreamFormat[0]);
    }

    /**
     * Gets the ULPFEC encoding name. Default value is ulpfec.
     *
     * @return The result.
     */
    public static String getUlpFecEncodingName()
    {
        return __ulpFecEncodingName;
    }

    private static String __ulpFecEncodingName = "ulpfec";

    /**
     * Gets the VP8 encoding name.
     *
     * @return The result.
     */
    public static String getVp8EncodingName()
    {
        return __vp8EncodingName;
    }

    private static String __vp8EncodingName = "VP8";

    /**
     * Rewrites the SDP of every offer or answer on the link. For each rtpmap whose encoding name
     * is vp8 in any case, it adds an "rtcp-fb <pt> nack pli" attribute with the same payload type,
     * so the peer is told PLI requests are supported for VP8.
     */
    private void onLinkOfferAnswer(LinkOfferAnswerArgs e) throws Exception
    {
        SDPMessage sdpMessage = SDPMessage.parse(e.getOfferAnswer().getSdpMessage());
        for (SDPMediaDescription mediaDescription : sdpMessage.getMediaDescriptions())
        {
            for (SDPAttribute mediaAttribute : mediaDescription.getMediaAttributes())
            {
                if(mediaAttribute instanceof SDPRtpMapAttribute)
                {
                    SDPRtpMapAttribute rtpMapAttribute = (SDPRtpMapAttribute)(SDPRtpMapAttribute)mediaAttribute;
                    String rtpMapEncodingName = StringExtensions.toLower(rtpMapAttribute.getEncodingName());
                    if (rtpMapEncodingName == null ? rtpMapEncodingName == "vp8" : rtpMapEncodingName.equals("vp8"))
                    {
                        mediaDescription.addMediaAttribute(new SDPRtcpFeedbackAttribute(
                            rtpMapAttribute.getPayloadType(),
                            "nack",
                            "pli"));
                    }
                }
            }
        }
        // The parsed and modified message is serialised back onto the offer/answer; without this
        // the added attributes would be lost.
        e.getOfferAnswer().setSdpMessage(sdpMessage.toString());
    }

    /**
     * Undoes onStreamLinkUp for one link. It ends and removes the remote stream, detaches the
     * sending provider from the first local video track and clears both provider slots. Any
     * exception is logged, not thrown.
     */
    private void onStreamLinkDown(StreamLinkDownArgs e)
    {
        try
        {
            MediaStream remoteStream = LinkExtensions.getDeleteRemoteStream(e.getLink());
            if (remoteStream != null)
            {
                remoteStream.end();
            }
            // The sending provider was attached only to track 0, so only that track is checked.
            // With no local video tracks there is nothing to detach.
            if (ArrayExtensions.getLength(_localStream.getVideoTracks()) > 0)
            {
                MediaStreamTrack localVideoTrack = _localStream.getVideoTracks()[0];
                RemoteVideoRenderProvider remoteVideoRenderProvider = LinkExtensions.getRemoteVideoRenderProvider(e.getLink(), e.getStreamIndex());
                if (remoteVideoRenderProvider != null)
                {
                    localVideoTrack.removeVideoRender(remoteVideoRenderProvider);
                    LinkExtensions.unsetRemoteVideoRenderProvider(e.getLink(), e.getStreamIndex());
                }
            }
            // The local render provider slot is cleared even when there was no remote render
            // provider.
            LinkExtensions.unsetLocalVideoRenderProvider(e.getLink(), e.getStreamIndex());
        }
        catch (Exception exception)
        {
            Log.error("Could not process video stream link down event.", exception);
        }
    }

    /**
     * Runs once per new peer link, before negotiation. It hooks SDP rewriting and asks the
     * application for the renderer of the incoming video.
     */
    private void onStreamLinkInit(StreamLinkInitArgs e) throws Exception
    {
        try
        {
            e.getLink().removeOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>()
            {
                public void invoke(LinkOfferAnswerArgs e)
                {
                    try{ onLinkOfferAnswer(e); } catch (Exception ex){}
                }
            });

            e.getLink().addOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>()
            {
                public void invoke(LinkOfferAnswerArgs e)
                {
                    try{ onLinkOfferAnswer(e); } catch (Exception ex){}
                }
            });

            // A null factory is treated as the local media stream having been stopped. The link
            // then has no local renderer and incoming video is not shown.
            SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> onCreateVideoRenderProvider = _localStream.getCreateVideoRenderProvider();
            if (onCreateVideoRenderProvider == null)
            {
                Log.error("Video stream initialized for a new peer link, but local media stream has been stopped!");
            }
            else
            {
                CreateVideoRenderProviderArgs createVideoRenderProviderArgs = new CreateVideoRenderProviderArgs();
                createVideoRenderProviderArgs.setPeerId(e.getPeerId());
                createVideoRenderProviderArgs.setPeerState(e.getPeerState());
                // The application factory may return null. This is only a warning, since the
                // stream still works without rendering.
                VideoRenderProvider localVideoRenderProvider = onCreateVideoRenderProvider.invoke(createVideoRenderProviderArgs);
                if (localVideoRenderProvider == null)
                {
                    Log.warn("Video stream initialized for a new peer link, but no video render provider could be found. Incoming video will be discarded. GetMediaArgs.CreateVideoRenderProvider must be set to render video media (no default exists for this platform).");
                }
                else
                {
                    LinkExtensions.setLocalVideoRenderProvider(e.getLink(), localVideoRenderProvider, e.getStreamIndex());
                }
            }
        }
        catch (Exception exception)
        {
            Log.error("Could not process video stream link init event.", exception);
        }
    }

    private void onStreamLinkUp(StreamLinkUpArgs e) throws Exception
    {
        try
        {
            if (e.getNegotiatedStream() == null)
            {
                Log.error("Could not find negotiated video stream. Perhaps the peer did not include a video stream in their offer/answer.");
            }
            else
            {
                ArrayList<StreamFormat> negotiatedRemoteStreamFormats = new ArrayList<StreamFormat>();
                ArrayList<VideoRegistration> videoRegistrations = new ArrayList<VideoRegistration>();
                // The outer loop follows the remote peer's format order, so element 0 of both
                // lists is the first remote format that has a compatible registration. That first
                // pair decides the clock rate and primary format used below.
                for (StreamFormat remoteStreamFormat : e.getNegotiatedStream().getFormats())
                {
                    // getRegistrations returns preferred registrations first. When one remote
                    // format matches several registrations, each match adds its own entry, so the
                    // same remote format can appear more than once in the list.
                    for (VideoRegistration registration : getRegistrations(remoteStreamFormat.getEncodingName()))
                    {
                        String previousEncodingParameters = registration.getEncodingParameters();
                        // Compatibility requires an equal clock rate and equal encoding
                        // parameters, where a null parameter matches only a null parameter. The
                        // encoding name has already been compared case-insensitively by
                        // getRegistrations.
                        if (registration.getClockRate() == remoteStreamFormat.getClockRate()
                          && (previousEncodingParameters == null
                              ? previousEncodingParameters == remoteStreamFormat.getEncodingParameters()
                              : previousEncodingParameters.equals(remoteStreamFormat.getEncodingParameters())))
                        {
                            // If remote peer has negotiated a compatible remote stream format, add it to the negotiated formats list.
                            negotiatedRemoteStreamFormats.add(remoteStreamFormat);
                            videoRegistrations.add(registration);
                        }
                    }
                }
                // If no remote format matches a registration, nothing is set up for this link. No
                // remote stream is inserted and no track is added.
                if (ArrayListExtensions.getCount(videoRegistrations) > 0)
                {
                    StreamFormat firstNegotiatedRemoteStreamFormat = ArrayListExtensions.getItem(negotiatedRemoteStreamFormats).get(0);
                    VideoRegistration firstRegistration = ArrayListExtensions.getItem(videoRegistrations).get(0);
                    MediaStream remoteStream = LinkExtensions.getInsertRemoteStream(e.getLink());
                    RemoteVideoRenderProvider remoteVideoRenderProvider = null;

                    // A remote render provider (the path sending local video to the peer) exists
                    // only when the local stream has at least one video track. Without a track it
                    // stays null and is passed as null to the capture provider.
                    if (ArrayExtensions.getLength(_localStream.getVideoTracks()) > 0)
                    {
                        remoteVideoRenderProvider = new RemoteVideoRenderProvider(
                            e.getConference(),
                            e.getLink(),
                            this,
                            firstNegotiatedRemoteStreamFormat,
                            negotiatedRemoteStreamFormats.toArray(new StreamFormat[0]),
                            firstRegistration,
                            getDisableFEC());
                        // The outgoing emulation settings and bypassEncode go to the provider that
                        // sends to the peer. The incoming settings go to the capture provider
                        // further below.
                        remoteVideoRenderProvider.setDropPacketProbability(getOutgoingDropPacketProbability());
                        remoteVideoRenderProvider.setDelayPacketProbability(getOutgoingDelayPacketProbability());
                        remoteVideoRenderProvider.setDelayPacketMaximum(getOutgoingDelayPacketMaximum());
                        remoteVideoRenderProvider.setBypassEncode(getBypassEncode());
                        remoteVideoRenderProvider.setPercentLossToTriggerFEC(getPercentLossToTriggerFEC());
                        // The provider is stored on the link before it is initialised, so
                        // onStreamLinkDown can find and detach it even if initialisation throws.
                        LinkExtensions.setRemoteVideoRenderProvider(e.getLink(), remoteVideoRenderProvider, e.getStreamIndex());
                        try
                        {
                            VideoRenderInitializeArgs args = new VideoRenderInitializeArgs();
                            args.setLocalStream(_localStream);
                            args.setRemoteStream(remoteStream);
                            args.setClockRate(firstRegistration.getClockRate());
                            remoteVideoRenderProvider.initializeInternal(args);
                        }
                        catch (Exception exception)
                        {
                            // Only logged; the link continues without a working sending provider.
                            Log.error("Could not initialize remote video render provider.", exception);
                        }
                        // The provider is attached to the first local video track even when
                        // initializeInternal failed above; only the failure is logged.
                        _localStream.getVideoTracks()[0].addVideoRender(remoteVideoRenderProvider);
                    }

                    ArrayList<VideoCodec> decoders = new ArrayList<VideoCodec>();
                    // Decoders are paired with payload types by index. This works because
                    // videoRegistrations[i] and negotiatedRemoteStreamFormats[i] were always added
                    // together in the matching loop above, so both lists have the same length and
                    // order.
                    for (int i = 0; i < ArrayListExtensions.getCount(videoRegistrations); i++)
                    {
                        Log.infoFormat("Creating video decoder: {0}", new String[] { ArrayListExtensions.getItem(videoRegistrations).get(i).getKey() });
                        try
                        {
                            VideoCodec decoder = ArrayListExtensions.getItem(videoRegistrations).get(i).createCodec(
                                CodecUsage.Decoder,
                                e.getConference(),
                                e.getLink(),
                                e.getLink().getPeerId(),
                                e.getLink().getPeerState());
                            // The decoder takes the payload type the remote peer negotiated, not
                            // the registration's static one. This lets a dynamic registration (-1)
                            // decode whatever number the peer chose.
                            decoder.setPayloadType(ArrayListExtensions.getItem(negotiatedRemoteStreamFormats).get(i).getPayloadType());
                            decoders.add(decoder);
                        }
                        catch (Exception exception)
                        {
                            Log.error(StringExtensions.format("Could not create video decoder: {0}", ArrayListExtensions.getItem(videoRegistrations).get(i).getKey()), exception);
                        }
                    }
                    RemoteVideoCaptureProvider remoteVideoCaptureProvider = new RemoteVideoCaptureProvider(
                        e.getLink(),
                        e.getNegotiatedStream(),
                        this,
                        e.getStreamIndex(),
                        decoders.toArray(new VideoCodec[0]),
                        remoteVideoRenderProvider,
                        getJitterBufferLength(),
                        getJitterBufferMaxLength());
                    remoteVideoCaptureProvider.setDropPacketProbability(getIncomingDropPacketProbability());
                    remoteVideoCaptureProvider.setDelayPacketProbability(getIncomingDelayPacketProbability());
                    remoteVideoCaptureProvider.setDelayPacketMaximum(getIncomingDelayPacketMaximum());
                    remoteVideoCaptureProvider.setDisablePLI(getDisablePLI());
                    remoteVideoCaptureProvider.setBypassDecode(getBypassDecode());

                    try
                    {
                        // A start failure is logged and setup continues, so the track is still
                        // built and added to the remote stream.
                        remoteVideoCaptureProvider.startInternal();
                    }
                    catch (Exception exception)
                    {
                        // Later steps still run after this failure, so the stream can exist
                        // without a running capture provider.
                        Log.error("Could not start remote video capture provider.", exception);
                    }

                    // The local render provider was stored by onStreamLinkInit. It is null if the
                    // app supplied no provider or the local stream was stopped, and the remote
                    // video is then not rendered.
                    VideoRenderProvider localVideoRenderProvider = LinkExtensions.getLocalVideoRenderProvider(e.getLink(), e.getStreamIndex());
                    if (localVideoRenderProvider != null)
                    {
                        try
                        {
                            VideoRenderInitializeArgs args = new VideoRenderInitializeArgs();
                            args.setLocalStream(_localStream);
                            args.setRemoteStream(remoteStream);
                            args.setClockRate(firstRegistration.getClockRate());
                            localVideoRenderProvider.initializeInternal(args);
                        }
                        catch (Exception exception)
                        {
                            Log.error("Could not initialize local video render provider.", exception);
                        }
                    }

                    // The remote track is added to the remote stream last, after its capture
                    // provider has been started and its local renderer attached.
                    MediaStreamTrack track = MediaStreamTrack.fromVideoCapture(remoteVideoCaptureProvider, false);
                    if (localVideoRenderProvider != null)
                    {
                        track.addVideoRender(localVideoRenderProvider);
                    }
                    remoteStream.addVideoTrack(track);
                }
            }
        }
        catch (Exception exception)
        {
            Log.error("Could not process video stream link up event.", exception);
        }
    }

    /**
     * Registers a video codec for use in RTP negotiation, encoding, and decoding.
     *
     * @param encodingName The encoding name to register.
     * @param clockRate The RTP clock rate.
     * @param staticPayloadType The static payload type this codec must be assigned to.
     * Set this property to -1 if a dynamic payload type should be used.
     * @param createCodec A function to create instances of the codec.
     * @param preferred A value that indicates whether this registration is preferred over all other registrations.
     * @throws Exception
     */
    public static void registerCodec(
        String encodingName,
        int clockRate,
        int staticPayloadType,
        EmptyFunction<VideoCodec> createCodec,
        boolean preferred) throws Exception
    {
        // Encoding name is required because it is part of the lookup key. Clock rate must be at
        // least 0, and a static payload type must not exceed 127, the largest 7-bit RTP payload
        // type.
        if (encodingName == null)
        {
            throw new Exception("Encoding name cannot be null.");
        }

        if (clockRate < 0)
        {
            throw new Exception("Clock rate cannot be negative.");
        }

        // No lower bound is checked, so -1 (dynamic) and other negative values pass.
        if (staticPayloadType > 127)
        {
            throw new Exception("Static payload types cannot be greater than 127.");
        }

        // Payload types 72 to 76 are rejected so that RTP payload types cannot collide with RTCP
        // packet type values (200 to 204 with the marker bit set) when both share a port.
        if (staticPayloadType >= 72 && staticPayloadType <= 76)
        {
            throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
        }

        VideoRegistration registration = new VideoRegistration();
        registration.setEncodingName(encodingName);
        registration.setClockRate(clockRate);
        registration.setStaticPayloadType(staticPayloadType);
        registration.setCreateCodecCallback(createCodec);
        registration.setPreferred(preferred);
        VideoRegistration item = registration;
        // Registrations are keyed by VideoRegistration.getKey. Re-registering the same key removes
        // the old entry from whichever list held it, so a key is never in both lists. The new
        // entry goes to the end of its list, which changes negotiation order.
        synchronized ((_registrationsLock))
        {
            Holder<VideoRegistration> existingRegistrationHolder = new Holder<VideoRegistration>(null);
            if (HashMapExtensions.tryGetValue(
                _registrationsHash, item.getKey(),
                existingRegistrationHolder))
            {
                VideoRegistration existingRegistration = existingRegistrationHolder.getValue();
                Log.warnFormat("Overwriting existing video codec registration ({0}).", new String[] { item.getKey() });
                _registrationsList.remove(existingRegistration);
                _preferredRegistrationsList.remove(existingRegistration);
            }
            // The hash holds at most one registration per key, and the lists always contain
            // exactly the hash's values.
            HashMapExtensions.getItem(_registrationsHash).put(item.getKey(), item);
            if (item.getPreferred())
            {
                _preferredRegistrationsList.add(item);
            }
            else
            {
                _registrationsList.add(item);
            }
        }
    }

    /**
     * Defaults to the 90000 Hz RTP video clock rate.
     */
    public static void registerCodec(
            String encodingName,
            EmptyFunction<VideoCodec> createCodec,
            boolean preferred) throws Exception {
        registerCodec(encodingName, 90000, createCodec, preferred);
    }

    /**
     * Registered as not preferred, so it is placed after all preferred registrations.
     */
    public static void registerCodec(
            String encodingName,
            int clockRate,
            int staticPayloadType,
            EmptyFunction<VideoCodec> createCodec) throws Exception {
        registerCodec(encodingName, clockRate, staticPayloadType, createCodec, false);
    }

    public static void registerCodec(
            String encodingName,
            int clockRate,
            EmptyFunction<VideoCodec> createCodec) throws Exception {
        registerCodec(encodingName, clockRate, createCodec, false);
    }

    public static void registerCodec(
            String encodingName,
            EmptyFunction<VideoCodec> createCodec) throws Exception {
        registerCodec(encodingName, createCodec, false);
    }

    /**
     * Passes -1 as the static payload type, so a dynamic payload type is negotiated.
     */
    public static void registerCodec(
            String encodingName,
            int clockRate,
            EmptyFunction<VideoCodec> createCodec,
            boolean preferred) throws Exception {
        registerCodec(encodingName, clockRate, -1, createCodec, preferred);
    }

    /**
     * Registers the JPEG codec.
     * @throws Exception
     */
    public static void registerJpegCodec() throws Exception
    {
        // JPEG uses static payload type 26 with a 90000 Hz clock. It is not registered by default
        // and must be added explicitly. If the factory throws, the callback returns null instead
        // of propagating the exception.
        registerCodec(__jpegEncodingName, 90000, __jpegPayloadType, new EmptyFunction<VideoCodec>() {
            public VideoCodec invoke() {
                try {
                    return createJpegCodec();
                } catch (Exception e) {
                    return null;
                }
            }
        }, true);
    }

    /**
     * Sets a value that indicates whether video encode or decode operations should be bypassed.
     *
     * @param value The value.
     */
    public void setBypassCodec(boolean value)
    {
        // Sets both directions to the same value. The getter reports true if either one is true.
        setBypassEncode(value);
        setBypassDecode(value);
    }

    /**
     * Sets a value that indicates whether video decode operations should be bypassed.
     * Incoming video frames will be discarded without processing. Default value is false.
     *
     * @param value The value.
     */
    public void setBypassDecode(boolean value)
    {
        _bypassDecode = value;
    }

    /**
     * Sets a value that indicates whether video encode operations should be bypassed.
     * Outgoing video frames will be discarded without processing. Default value is false.
     *
     * @param value The value.
     */
    public void setBypassEncode(boolean value)
    {
        _bypassEncode = value;
    }

    /**
     * <para>
     * Sets the outgoing video emulated network delay maximum, in milliseconds. Default value is
     * 0. Same as VideoStream.OutgoingDelayPacketMaximum.
     * </para>
     * <para>
     * When a local MediaStream's local video stream is sent to a peer, one or more video tracks
     * is available in the local video stream. For every video track that exists in the stream,
     * every packet sent for that particular track has an X% probability of being delayed from X
     * to Y milliseconds, where Y is the maximum delay and X is a random value between 0 and Y.
     * </para>
     *
     * @param value The value.
     */
    public void setDelayPacketMaximum(int value)
    {
        setOutgoingDelayPacketMaximum(value);
    }

    /**
     * <para>
     * Sets the outgoing video emulated network delay packet probability, in percent. Default
     * value is 0. Same as VideoStream.OutgoingDelayPacketProbability.
     * </para>
     * <para>
     * When a local MediaStream's local video stream is sent to a peer, one or more video tracks
     * is available in the local video stream. For every video track that exists in the stream,
     * every packet sent for that particular track has an X% probability of being delayed from 0
     * to VideoStream.DelayPacketMaximum milliseconds.
     * </para>
     *
     * @param value The value.
     */
    public void setDelayPacketProbability(int value)
    {
        setOutgoingDelayPacketProbability(value);
    }

    /**
     * Sets a value that indicates whether incoming video FEC packets will be discarded rather than processed. Default value is false.
     *
     * @param value The value.
     */
    public void setDisableFEC(boolean value)
    {
        _disableFEC = value;
    }

    /**
     * Sets a value that indicates whether picture loss indication (PLI) requests are disabled. Support
     * for PLI on the receiver may not be implemented by all WebRTC clients. When PLI requests are
     * disabled, the receiver is simulated to have a negative response to a request. Default value is
     * false.
     *
     * @param value The value.
     */
    public void setDisablePLI(boolean value)
    {
        _disablePLI = value;
    }

    /**
     * <para>
     * Sets the outgoing video emulated network drop packet probability, in percent. Default value
     * is 0. Same as VideoStream.OutgoingDropPacketProbability.
     * </para>
     * <para>
     * When a local MediaStream's local video stream is sent to a peer, one or more video tracks
     * is available in the local video stream. For every video track that exists in the stream,
     * every packet sent for that particular track has an X% probability of being dropped.
     * </para>
     *
     * @param value The value.
     */
    public void setDropPacketProbability(int value)
    {
        setOutgoingDropPacketProbability(value);
    }

    /**
     * Sets the incoming video emulated network delay maximum, in milliseconds. Default value is
     * 0.
     *
     * @param value The value.
     */
    public void setIncomingDelayPacketMaximum(int value)
    {
        // Negative delays are clamped to 0, so -20 becomes 0. There is no upper limit.
        __incomingDelayPacketMaximum = MathAssistant.max(value, 0);
    }

    /**
     * Sets the incoming video emulated network delay packet probability, in percent. Default
     * value is 0.
     *
     * @param value The value.
     */
    public void setIncomingDelayPacketProbability(int value)
    {
        // Probabilities are clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        __incomingDelayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    /**
     * Sets the incoming video emulated network drop packet probability, in percent. Default
     * value is 0.
     *
     * Note that if VideoStream.BypassDecode is true, the incoming video frame will be discarded.
     * If VideoStream.BypassDecode is false, the semi-processed incoming video frame will be
     * discarded.
     *
     * @param value The value.
     */
    public void setIncomingDropPacketProbability(int value)
    {
        __incomingDropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    /**
     * Sets the video jitter buffer target size, in milliseconds. Default value is 100.
     *
     * @param value The value.
     */
    public void setJitterBufferLength(int value)
    {
        // Only negative values are clamped. Nothing enforces that this length stays at or below
        // the maximum length.
        __jitterBufferLength = MathAssistant.max(value, 0);
    }

    /**
     * Sets the video jitter buffer maximum size, in milliseconds. Default value is 300.
     *
     * @param value The value.
     */
    public void setJitterBufferMaxLength(int value)
    {
        __jitterBufferMaxLength = MathAssistant.max(value, 0);
    }

    /**
     * Sets the outgoing video emulated network delay maximum, in milliseconds. Default value is
     * 0.
     *
     * @param value The value.
     */
    public void setOutgoingDelayPacketMaximum(int value)
    {
        __outgoingDelayPacketMaximum = MathAssistant.max(value, 0);
    }

    /**
     * Sets the outgoing video emulated network delay packet probability, in percent. Default value
     * is 0.
     *
     * @param value The value.
     */
    public void setOutgoingDelayPacketProbability(int value)
    {
        __outgoingDelayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    /**
     * Sets the outgoing video emulated network drop packet probability, in percent. Default value
     * is 0.
     *
     * Note that if VideoStream.BypassEncode is true, the outgoing encoded video frame will be discarded.
     * If VideoStream.BypassEncode is false, the unencoded outgoing video frame will be discarded.
     *
     * @param value The value.
     */
    public void setOutgoingDropPacketProbability(int value)
    {
        __outgoingDropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    /**
     * Sets the percentage of video packet loss to trigger a reaction from FEC. Default value is 5.
     *
     * @param value The value.
     */
    public void setPercentLossToTriggerFEC(int value)
    {
        // Clamped to 0..100, so 0 means any measured loss reaches the threshold.
        __percentLossToTriggerFEC = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    /**
     * Runs once when the class loads, so red and ulpfec (the FEC wrappers) are always present in
     * the registration lists, before any codec an application registers as non-preferred. A
     * failure is only logged, because an exception here would make the class unusable.
     */
    static
    {
        try
        {
            // Both use the dynamic payload type (-1) and the 90000 Hz clock.
            registerCodec(__redEncodingName, 90000, new EmptyFunction<VideoCodec>() {
                public VideoCodec invoke() {
                    try {
                        return createRedCodec();
                    } catch (Exception e) {
                        return null;
                    }
                }
            }, false);
            registerCodec(__ulpFecEncodingName, 90000, new EmptyFunction<VideoCodec>() {
                public VideoCodec invoke() {
                    try {
                        return createUlpFecCodec();
                    } catch (Exception e) {
                        return null;
                    }
                }
            }, false);
        }
        catch (Exception exception)
        {
            Log.fatal("Could not register default video stream formats.", exception);
        }
    }

    private LocalMediaStream _localStream;

    /**
     * Initializes a new instance of the VideoStream class.
     *
     * @param localStream The LocalMediaStream that this VideoStream's media will originate from.
     * @throws Exception
     */
    public VideoStream(LocalMediaStream localStream) throws Exception
    {
        // DTLS is offered by default.
        this(localStream, true);
    }

    /**
     * Initializes a new instance of the VideoStream class.
     *
     * @param localStream The LocalMediaStream that this VideoStream's media will originate from.
     * @param offerDtls A value that indicates whether to offer DTLS encryption and negotiation over RTP.
     * Default is true.
     * @throws Exception
     */
    public VideoStream(LocalMediaStream localStream, boolean offerDtls) throws Exception
    {
        // The formats are a snapshot of the registrations at construction time. Codecs registered
        // afterwards are not offered by this instance, although link-up matching still sees them
        // through getRegistrations.
        this(localStream, offerDtls, getStreamFormats());
    }

    /**
     * Initializes a new instance of the VideoStream class.
     *
     * @param localStream The LocalMediaStream that this VideoStream's media will originate from.
     * @param offerDtls A value that indicates whether to offer DTLS encryption and negotiation over RTP.
     * @param formats The formats.
     * @throws Exception
     */
    public VideoStream(LocalMediaStream localStream, boolean offerDtls, StreamFormat[] formats) throws Exception
    {
        // The base stream must be constructed first, so the per-instance defaults below are
        // assigned after it and override the field initialisers. Validation of localStream
        // therefore happens only after the base constructor has already run.
        super(StreamType.Video, StreamProtocol.Rtp, formats, offerDtls);
        __incomingDropPacketProbability = 0;
        __outgoingDelayPacketProbability = 0;
        __incomingDelayPacketProbability = 0;
        __outgoingDelayPacketMaximum = 0;
        __incomingDelayPacketMaximum = 0;
        __jitterBufferLength = 100;
        __jitterBufferMaxLength = 300;
        __percentLossToTriggerFEC = 5;

        if (localStream == null)
        {
            // Checked after the base constructor has run, so that constructor runs even when this
            // throws.
            throw new Exception("localStream cannot be null.");
        }

        _localStream = localStream;

        // Caps the base stream's packet queue at 30 packets for this video stream.
        super.setMaxQueuedPackets(30);

        {
            // A captured reference to this instance is used by the anonymous handlers below.
            VideoStream stream = this;

            // Occurs when a peer has been initialized.
            super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>()
            {
                public void invoke(StreamLinkInitArgs e)
                {
                    // Handler exceptions are swallowed here. The handler methods already log their
                    // own failures inside their try blocks.
                    try{ stream.onStreamLinkInit(e); }
                    catch(Exception ex){}
                }
            });

            // Occurs when a peer stream has been established.
            super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>()
            {
                public void invoke(StreamLinkUpArgs e)
                {
                    try{ stream.onStreamLinkUp(e); } catch(Exception ex){}
                }
            });

            // Occurs when a peer stream has ended.
            super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>()
            {
                public void invoke(StreamLinkDownArgs e)
                {
                    try{ stream.onStreamLinkDown(e); } catch(Exception ex){}
                }
            });
        }
    }
}
