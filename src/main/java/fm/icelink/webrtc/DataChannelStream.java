/*
 * Carries data channels over an RTP application stream, using codecs from a static, lock-guarded
 * registry in which preferred entries come ahead of the rest and google-data is registered at
 * class load. Construction takes a snapshot of the registry as the stream's formats and hooks the
 * base stream's link init, up and down events. On init the stream subscribes to the link's
 * offer/answer so each channel's SSRC, cname and label are written into the SDP. On link up it
 * matches remote SDP labels to local channels to build an SSRC map, creates decoders and the
 * remote render and capture providers, and routes captured frames to
 * DataChannelInfo.raiseOnReceive. Link down clears what link up stored on the link.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.DoubleAction;
import fm.EmptyFunction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.LongExtensions;
import fm.LongHolder;
import fm.ParseAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.SDPAttribute;
import fm.icelink.SDPMediaDescription;
import fm.icelink.SDPMediaType;
import fm.icelink.SDPMessage;
import fm.icelink.SDPRtpMapAttribute;
import fm.icelink.SDPSsrcAttribute;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

public class DataChannelStream extends BaseWebRTCStream
{



	private static DataChannelCodec createGoogleDataCodec() {
		return new GoogleDataCodec();
	}

	/**
	 * Offers DTLS by default.
	 */
	public DataChannelStream(DataChannelInfo[] channelInfos) throws Exception {
		this(channelInfos, true);
	}

	public DataChannelStream(DataChannelInfo channelInfo, boolean offerDtls) throws Exception {
		this(new DataChannelInfo[] {channelInfo}, offerDtls);
	}

	public DataChannelStream(DataChannelInfo channelInfo) throws Exception {
		this(new DataChannelInfo[] {channelInfo});
	}

	/**
	 * Formats come from getStreamFormats at this moment, so codecs registered after the stream is
	 * built are not offered by it. The null check can only run after the base constructor. An
	 * empty array is accepted: it adds no SSRC attributes and gives frames no channel to reach.
	 */
	public DataChannelStream(DataChannelInfo[] channelInfos, boolean offerDtls) throws Exception {
		super(StreamType.Application, StreamProtocol.Rtp, getStreamFormats(), offerDtls);
		if (channelInfos == null) {
			throw new Exception("Data channel descriptions cannot be null.");
		}
		setChannelInfos(channelInfos);

		super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() {
			public void invoke(StreamLinkInitArgs e) {
				try {
					onStreamLinkInit(e);
				} catch (Exception ex) {
	}
}
		});

		super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() {
			public void invoke(StreamLinkUpArgs e) {
				try {
					onStreamLinkUp(e);
				} catch (Exception ex) {
	}
}
		});

		super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() {
			public void invoke(StreamLinkDownArgs e) {
				try {
					onStreamLinkDown(e);
				} catch (Exception ex) {
	}
}
		});
	}

	private static String __googleDataEncodingName = "google-data";

	private DataChannelInfo[] _channelInfos;
	/**
	 * Registrations are kept in two ways. _registrationsHash, keyed by registration key, detects
	 * overwrites. The preferred and normal lists, read one after the other, give the lookup order.
	 * All three are read and changed only under _registrationsLock.
	 */
	private static ArrayList<DataChannelRegistration> _preferredRegistrationsList = new ArrayList<DataChannelRegistration>();
	private static java.util.HashMap<String, DataChannelRegistration> _registrationsHash = new java.util.HashMap<String, DataChannelRegistration>();
	private static ArrayList<DataChannelRegistration> _registrationsList = new ArrayList<DataChannelRegistration>();
	private static Object _registrationsLock = new Object();
	static {
		try {
			registerCodec(__googleDataEncodingName, 90000, new EmptyFunction<DataChannelCodec>() {
				public DataChannelCodec invoke() {
					try {
						return createGoogleDataCodec();
					} catch (Exception ex) {
						return null;
					}
				}
			}, false);
		} catch (Exception ex) {
			Log.fatal("Could not register default data stream formats.", ex);
		}
	}

	/**
	 * Gets the array of data channel informations.
	 */
	public DataChannelInfo[] getChannelInfos() {
		return _channelInfos;
	}

	/**
	 * Returns the first application media description that has an rtpmap whose encoding name
	 * equals google-data, ignoring case, or null if there is none. Other registered encoding names
	 * are not considered here, so a peer offering only another codec gets no SSRC attributes and
	 * no SSRC map entries.
	 */
	private SDPMediaDescription getDataChannelMediaDescription(SDPMessage remoteSdpMessage) {
		for (SDPMediaDescription sdpMedia : remoteSdpMessage.getMediaDescriptions()) {
			String mediaType = sdpMedia.getMedia() == null ? null : sdpMedia.getMedia().getMediaType();
			if (sdpMedia.getMedia() != null && (mediaType != null ? mediaType.equals(SDPMediaType.getApplication()) : mediaType == SDPMediaType.getApplication())) {
				for (SDPAttribute attr : sdpMedia.getMediaAttributes()) {
					SDPRtpMapAttribute rtpMapAttr = Global.tryCast(attr, SDPRtpMapAttribute.class);
					if (rtpMapAttr != null) {
						String attrEncodingName = StringExtensions.toLower(rtpMapAttr.getEncodingName());
						String googleDataEncodingName = StringExtensions.toLower(getGoogleDataEncodingName());
						if (attrEncodingName != null ? attrEncodingName.equals(googleDataEncodingName) : attrEncodingName == googleDataEncodingName) {
							return sdpMedia;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * The default encoding name for the Google-Data codec.
	 */
	public static String getGoogleDataEncodingName() {
		return __googleDataEncodingName;
	}

	/**
	 * Retrieve a registration for the provided encoding name.
	 */
	static DataChannelRegistration[] getRegistrations(String encodingName) {
		ArrayList<DataChannelRegistration> regs = new ArrayList<DataChannelRegistration>();
		synchronized (_registrationsLock) {
			for (DataChannelRegistration reg : _preferredRegistrationsList) {
				String regEncodingName = StringExtensions.toLower(reg.getEncodingName());
				if (regEncodingName != null ? regEncodingName.equals(StringExtensions.toLower(encodingName)) : regEncodingName == StringExtensions.toLower(encodingName)) {
					regs.add(reg);
				}
			}
			for (DataChannelRegistration reg : _registrationsList) {
				String regEncodingName = StringExtensions.toLower(reg.getEncodingName());
				if (regEncodingName != null ? regEncodingName.equals(StringExtensions.toLower(encodingName)) : regEncodingName == StringExtensions.toLower(encodingName)) {
					regs.add(reg);
				}
			}
		}
		return regs.toArray(new DataChannelRegistration[0]);
	}

	/**
	 * Gets the array of registered data channel codecs.
	 */
	static DataChannelRegistration[] getRegistrations() {
		ArrayList<DataChannelRegistration> regs = new ArrayList<DataChannelRegistration>();
		synchronized (_registrationsLock) {
			for (DataChannelRegistration reg : _preferredRegistrationsList) {
				regs.add(reg);
			}
			for (DataChannelRegistration reg : _registrationsList) {
				regs.add(reg);
			}
		}
		return regs.toArray(new DataChannelRegistration[0]);
	}

	/**
	 * Produces one StreamFormat per registration in preferred-then-normal order, which becomes
	 * this stream's format order.
	 */
	private static StreamFormat[] getStreamFormats() throws Exception {
		ArrayList<StreamFormat> formats = new ArrayList<StreamFormat>();
		for (DataChannelRegistration reg : getRegistrations()) {
			formats.add(new StreamFormat(reg.getStaticPayloadType(), reg.getEncodingName(), reg.getClockRate(), reg.getEncodingParameters()));
		}
		return formats.toArray(new StreamFormat[0]);
	}

	/**
	 * For each channel, appends four ssrc attributes under the channel's SSRC to the event's SDP:
	 * cname, msid with the label written twice separated by a space, mslabel, and label. The
	 * receiving side's label lookup can read any of the last three. Without a google-data media
	 * description the SDP is only re-serialized. If parsing fails, the error is logged and the
	 * event's SDP is left unchanged.
	 */
	private void onLinkOfferAnswer(LinkOfferAnswerArgs e) throws Exception {
		try {
			SDPMessage sdpMessage = SDPMessage.parse(e.getOfferAnswer().getSdpMessage());
			SDPMediaDescription sdpMediaDescription = getDataChannelMediaDescription(sdpMessage);

			if (sdpMediaDescription != null) {
				for (DataChannelInfo channelInfo : getChannelInfos()) {
					sdpMediaDescription.addMediaAttribute(new SDPSsrcAttribute(channelInfo.getSynchronizationSource(), "cname", channelInfo.getCname()));
					sdpMediaDescription.addMediaAttribute(new SDPSsrcAttribute(channelInfo.getSynchronizationSource(), "msid", fm.StringExtensions.format("{0} {0}", channelInfo.getLabel())));
					sdpMediaDescription.addMediaAttribute(new SDPSsrcAttribute(channelInfo.getSynchronizationSource(), "mslabel", channelInfo.getLabel()));
					sdpMediaDescription.addMediaAttribute(new SDPSsrcAttribute(channelInfo.getSynchronizationSource(), "label", channelInfo.getLabel()));
				}
			}

			e.getOfferAnswer().setSdpMessage(sdpMessage.toString());
		} catch (Exception ex) {
			Log.error("Could not process data-channel stream link offer/answer event.", ex);
		}
	}

	/**
	 * Clears the render provider, capture provider and SSRC map that onStreamLinkUp stored on the
	 * link. Errors are logged, not thrown.
	 */
	private void onStreamLinkDown(StreamLinkDownArgs e) {
		try {
			LinkExtensions.unsetRemoteDataChannelRenderProvider(e.getLink());
			LinkExtensions.unsetRemoteDataChannelCaptureProvider(e.getLink());
			LinkExtensions.unsetDataChannelSsrcMap(e.getLink());
		} catch (Exception ex) {
			Log.error("Could not process data-channel stream link down event.", ex);
		}
	}

	private void onStreamLinkInit(StreamLinkInitArgs e) throws Exception {
		try {
			e.getLink().removeOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() {
				public void invoke(LinkOfferAnswerArgs e) {
					try {
						onLinkOfferAnswer(e);
					} catch (Exception ex) {
	}
}
			});
			// Subscribes onLinkOfferAnswer so SSRC attributes are added each time this link raises
			// an offer/answer event.
			e.getLink().addOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() {
				public void invoke(LinkOfferAnswerArgs e) {
					try {
						onLinkOfferAnswer(e);
					} catch (Exception ex) {
	}
}
			});
		} catch (Exception ex) {
			Log.error("Could not process data-channel stream link init event.", ex);
		}
	}

	private void onStreamLinkUp(StreamLinkUpArgs e) throws Exception {
		try {
			// Without a negotiated stream, nothing is built and no SSRC map is stored; only an
			// error is logged.
			if (e.getNegotiatedStream() == null) {
				Log.error("Could not find negotiated data-channel stream. Perhaps the peer did not include a data-channel stream in their offer/answer.");
			} else {
				// negotiatedFormats and negotiatedRegistrations are parallel lists. Index i pairs
				// a negotiated format with a registration that has the same encoding name
				// (ignoring case), clock rate and encoding parameters. A format matched by two
				// registrations appears twice, with its preferred match first.
				ArrayList<StreamFormat> negotiatedFormats = new ArrayList<StreamFormat>();
				ArrayList<DataChannelRegistration> negotiatedRegistrations = new ArrayList<DataChannelRegistration>();
				for (StreamFormat negotiatedFormat : e.getNegotiatedStream().getFormats()) {
					for (DataChannelRegistration reg : getRegistrations(negotiatedFormat.getEncodingName())) {
						String regEncodingParameters = reg.getEncodingParameters();
						if (reg.getClockRate() == negotiatedFormat.getClockRate() && (regEncodingParameters != null ? regEncodingParameters.equals(negotiatedFormat.getEncodingParameters()) : regEncodingParameters == negotiatedFormat.getEncodingParameters())) {
							negotiatedFormats.add(negotiatedFormat);
							negotiatedRegistrations.add(reg);
						}
					}
				}

				// Maps remote SSRC text to local SSRC text by finding each local channel's label
				// in the remote SDP. For example, local channel chat with SSRC 100 and a remote
				// ssrc 200 labelled chat gives the entry 200 to 100. A channel the peer did not
				// label is logged and gets no entry, so frames for it are dropped.
				SDPMessage remoteSdpMessage = SDPMessage.parse(e.getLink().getRemoteOfferAnswer().getSdpMessage());
				java.util.HashMap<String, String> remoteDataSsrcMap = new java.util.HashMap<String, String>();
				SDPMediaDescription sdpMediaDescription = getDataChannelMediaDescription(remoteSdpMessage);
				if (sdpMediaDescription != null) {
					for (DataChannelInfo channelInfo : getChannelInfos()) {
						long ssrc = 0L;
						LongHolder ssrcHolder = new LongHolder(ssrc);
						boolean ssrcResult = tryGetSynchronizationSourceForLabel(channelInfo.getLabel(), sdpMediaDescription, ssrcHolder);
						ssrc = ssrcHolder.getValue();
						if (ssrcResult) {
							HashMapExtensions.getItem(remoteDataSsrcMap).put(LongExtensions.toString(Long.valueOf(ssrc)), LongExtensions.toString(Long.valueOf(channelInfo.getSynchronizationSource())));
						} else {
							Log.warnFormat("Could not retrieve SSRC for data-channel '{0}' from media description:{1}{2}", new String[] {channelInfo.getLabel(), "\n", sdpMediaDescription.toString()});
						}
					}
				}
				// Stored even when empty, because remoteDataCapture_OnFrame reads it from the link
				// for every frame.
				LinkExtensions.setDataChannelSsrcMap(e.getLink(), remoteDataSsrcMap);

				// Providers are built only when at least one registration matched. The first pair
				// supplies the render provider's default format and registration.
				if (ArrayListExtensions.getCount(negotiatedRegistrations) > 0) {
					StreamFormat defaultFormat = ArrayListExtensions.getItem(negotiatedFormats).get(0);
					DataChannelRegistration defaultReg = ArrayListExtensions.getItem(negotiatedRegistrations).get(0);

					RemoteDataChannelRenderProvider remoteDataChannelRenderProvider = new RemoteDataChannelRenderProvider(e.getConference(), e.getLink(), this, defaultFormat, defaultReg);
					LinkExtensions.setRemoteDataChannelRenderProvider(e.getLink(), remoteDataChannelRenderProvider);
					try {
						remoteDataChannelRenderProvider.initializeInternal(new DataChannelRenderInitializeArgs());
					} catch (Exception ex) {
						Log.error("Could not initialize remote data render provider.", ex);
					}

					// Creates one decoder per matched pair and gives it that pair's negotiated
					// payload type. A decoder that fails to create is logged and skipped, so the
					// decoder array can be shorter than the pair lists.
					ArrayList<DataChannelCodec> dataCodecs = new ArrayList<DataChannelCodec>();
					for (int i = 0; i < ArrayListExtensions.getCount(negotiatedRegistrations); i++) {
						Log.infoFormat("Creating data-channel decoder: {0}", new String[] {ArrayListExtensions.getItem(negotiatedRegistrations).get(i).getKey()});
						try {
							DataChannelCodec dataCodec = ArrayListExtensions.getItem(negotiatedRegistrations).get(i).createCodec(CodecUsage.Decoder, e.getConference(), e.getLink(), e.getLink().getPeerId(), e.getLink().getPeerState());
							dataCodec.setPayloadType(ArrayListExtensions.getItem(negotiatedFormats).get(i).getPayloadType());
							dataCodecs.add(dataCodec);
						} catch (Exception ex) {
							Log.error(StringExtensions.format("Could not create data-channel decoder: {0}", ArrayListExtensions.getItem(negotiatedRegistrations).get(i).getKey()), ex);
						}
					}

					// The capture provider takes the link, stream index, decoders and render
					// provider. Its frame handler is attached before startInternal so it is
					// already in place when capture starts. A start failure is only logged,
					// leaving the providers stored on the link.
					RemoteDataChannelCaptureProvider remoteDataChannelCaptureProvider = new RemoteDataChannelCaptureProvider(e.getLink(), e.getStreamIndex(), dataCodecs.toArray(new DataChannelCodec[0]), remoteDataChannelRenderProvider);
					LinkExtensions.setRemoteDataChannelCaptureProvider(e.getLink(), remoteDataChannelCaptureProvider);
					remoteDataChannelCaptureProvider.addOnFrame(new DoubleAction<DataChannelCaptureProvider, DataChannelBuffer>() {
						public void invoke(DataChannelCaptureProvider p1, DataChannelBuffer p2) {
							try {
								remoteDataCapture_OnFrame(p1, p2);
							} catch (Exception ex) {
	}
}
					});

					try {
						remoteDataChannelCaptureProvider.startInternal();
					} catch (Exception ex) {
						Log.error("Could not start remote data capture provider.", ex);
					}
				}
			}
		} catch (Exception ex) {
			Log.error("Could not process data-channel stream link up event.", ex);
		}
	}

	/**
	 * Registers a data channel codec.
	 * @param encodingName The codec's encoding name.
	 * @param createCodec A delegate which returns the codec.
	 */
	public static void registerCodec(String encodingName, EmptyFunction<DataChannelCodec> createCodec) throws Exception {
		registerCodec(encodingName, createCodec, false);
	}

	/**
	 * Registers a data channel codec.
	 * @param encodingName The codec's encoding name.
	 * @param createCodec A delegate which returns the codec.
	 * @param preferred Whether the codec is preferred.
	 */
	public static void registerCodec(String encodingName, EmptyFunction<DataChannelCodec> createCodec, boolean preferred) throws Exception {
		// Clock rate defaults to 90000.
		registerCodec(encodingName, 90000, createCodec, preferred);
	}

	/**
	 * Registers a data channel codec.
	 * @param encodingName The codec's encoding name.
	 * @param clockRate The codec's clock rate.
	 * @param staticPayloadType The codec's static payload type.
	 * @param createCodec A delegate which returns the codec.
	 */
	public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<DataChannelCodec> createCodec) throws Exception {
		registerCodec(encodingName, clockRate, staticPayloadType, createCodec, false);
	}

	/**
	 * Registers a data channel codec.
	 * @param encodingName The codec's encoding name.
	 * @param clockRate The codec's clock rate.
	 * @param staticPayloadType The codec's static payload type.
	 * @param createCodec A delegate which returns the codec.
	 * @param preferred Whether the codec is preferred.
	 */
	public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<DataChannelCodec> createCodec, boolean preferred) throws Exception {
		// Rejects a null name, a negative clock rate, and static payload types above 127 or in
		// 72-76. Negative payload types, such as the -1 passed by overloads that take none, pass
		// these checks.
		if (encodingName == null) {
			throw new Exception("Encoding name cannot be null.");
		}
		if (clockRate < 0) {
			throw new Exception("Clock rate cannot be negative.");
		}
		if (staticPayloadType > 127) {
			throw new Exception("Static payload types cannot be greater than 127.");
		}
		if (staticPayloadType >= 72 && staticPayloadType <= 76) {
			throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
		}

		DataChannelRegistration createValue = new DataChannelRegistration();
		createValue.setEncodingName(encodingName);
		createValue.setClockRate(clockRate);
		createValue.setStaticPayloadType(staticPayloadType);
		createValue.setCreateCodecCallback(createCodec);
		createValue.setPreferred(preferred);
		DataChannelRegistration createValue1 = createValue;

		// A registration with an existing key is removed from both lists and replaced in the hash.
		// The new entry is appended to the end of its list, so registering again moves a codec to
		// the back of its preferred or normal group.
		synchronized (_registrationsLock) {
			DataChannelRegistration existingRegistration = null;
			Holder<DataChannelRegistration> existingRegistrationHolder = new Holder<DataChannelRegistration>(existingRegistration);
			boolean regResult = HashMapExtensions.tryGetValue(_registrationsHash, createValue1.getKey(), existingRegistrationHolder);
			existingRegistration = existingRegistrationHolder.getValue();
			if (regResult) {
				Log.warnFormat("Overwriting existing data channel codec registration ({0}).", new String[] {createValue1.getKey()});
				_registrationsList.remove(existingRegistration);
				_preferredRegistrationsList.remove(existingRegistration);
			}
			HashMapExtensions.getItem(_registrationsHash).put(createValue1.getKey(), createValue1);
			if (createValue1.getPreferred()) {
				_preferredRegistrationsList.add(createValue1);
			} else {
				_registrationsList.add(createValue1);
			}
		}
	}

	/**
	 * Registers a data channel codec.
	 * @param encodingName The codec's encoding name.
	 * @param clockRate The codec's clock rate.
	 * @param createCodec A delegate which returns the codec.
	 */
	public static void registerCodec(String encodingName, int clockRate, EmptyFunction<DataChannelCodec> createCodec) throws Exception {
		registerCodec(encodingName, clockRate, createCodec, false);
	}

	/**
	 * Registers a data channel codec.
	 * @param encodingName The codec's encoding name.
	 * @param clockRate The codec's clock rate.
	 * @param createCodec A delegate which returns the codec.
	 * @param preferred Whether the codec is preferred.
	 */
	public static void registerCodec(String encodingName, int clockRate, EmptyFunction<DataChannelCodec> createCodec, boolean preferred) throws Exception {
		registerCodec(encodingName, clockRate, -1, createCodec, preferred);
	}

	/**
	 * Uses the frame's SSRC as the key into the link's SSRC map, whose keys are remote SSRCs from
	 * link up, then parses the mapped value and delivers the data to the first channel with that
	 * SSRC. In the earlier example, a frame with SSRC 200 reaches channel chat (100). Frames
	 * arriving before the map is stored, or whose SSRC has no entry, are dropped silently.
	 */
	private void remoteDataCapture_OnFrame(DataChannelCaptureProvider dataCaptureProvider, DataChannelBuffer frame) throws Exception {
		java.util.HashMap<String, String> dataSsrcMap = LinkExtensions.getDataChannelSsrcMap(((RemoteDataChannelCaptureProvider)dataCaptureProvider).getLink());
		if (dataSsrcMap != null) {
			long localSsrc = frame.getSynchronizationSource();
			String remoteSsrcText = fm.StringExtensions.empty;
			Holder<String> remoteSsrcTextHolder = new Holder<String>(remoteSsrcText);
			boolean remoteSsrcResult = HashMapExtensions.tryGetValue(dataSsrcMap, LongExtensions.toString(Long.valueOf(localSsrc)), remoteSsrcTextHolder);
			remoteSsrcText = remoteSsrcTextHolder.getValue();
			if (remoteSsrcResult) {
				long remoteSsrc = ParseAssistant.parseLongValue(remoteSsrcText);
				for (DataChannelInfo channelInfo : getChannelInfos()) {
					if (channelInfo.getSynchronizationSource() == remoteSsrc) {
						channelInfo.raiseOnReceive(((RemoteDataChannelCaptureProvider)dataCaptureProvider).getLink(), frame.getData());
						return;
					}
				}
			}
		}
	}

	private void setChannelInfos(DataChannelInfo[] value) {
		_channelInfos = value;
	}

	/**
	 * Scans the ssrc attributes in order and returns the first whose label or mslabel value, or
	 * the first space-separated token of msid, exactly equals labelToMatch; msid "chat chat"
	 * yields chat. Empty labels never match. On failure the holder is set to 0 and false is
	 * returned.
	 */
	private boolean tryGetSynchronizationSourceForLabel(String labelToMatch, SDPMediaDescription sdpMediaDescription, LongHolder ssrc) {
		for (SDPAttribute attr : sdpMediaDescription.getMediaAttributes()) {
			SDPSsrcAttribute ssrcAttr = Global.tryCast(attr, SDPSsrcAttribute.class);
			if (ssrcAttr != null) {
				String label = null;
				if ("label".equals(ssrcAttr.getAttributeName()) || "mslabel".equals(ssrcAttr.getAttributeName())) {
					label = ssrcAttr.getAttributeValue();
				} else if ("msid".equals(ssrcAttr.getAttributeName())) {
					label = StringExtensions.split(ssrcAttr.getAttributeValue(), new char[] { ' ' })[0];
				}
				if (!StringExtensions.isNullOrEmpty(label) && (label != null ? label.equals(labelToMatch) : label == labelToMatch)) {
					ssrc.setValue(ssrcAttr.getSynchronizationSource());
					return true;
				}
			}
		}
		ssrc.setValue(0L);
		return false;
	}

}
