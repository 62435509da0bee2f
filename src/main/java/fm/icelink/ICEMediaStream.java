/*
 * Models one media line of an ICE session and owns its one or two ICEComponent transports, built
 * either directly or by fromSDPMediaDescription from a remote offer. discoverCandidates binds
 * local sockets and announces host candidates, then sends STUN binding and TURN allocation
 * requests whose success callbacks add and announce server-reflexive and relayed candidates.
 * initializeEncryption(boolean) prepares DTLS and SDES keys, and initialize(remote) then picks
 * DTLS, a shared SDES suite or no encryption for every component. Once connected, component
 * callbacks feed STUN checks, RTP, RTCP and SCTP traffic into the process methods, which keep
 * receive statistics and re-raise the events. sendRTP and sendRTCP stamp local identifiers,
 * encrypt through the component's encryptor and pace periodic reports. Mirrored setters copy
 * stream settings into the components through updateComponentProps, and setCompleted stops further
 * server requests.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.Action5;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.BooleanHolder;
import fm.CallbackState;
import fm.DateExtensions;
import fm.DoubleAction;
import fm.Dynamic;
import fm.EmptyAction;
import fm.Guid;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TcpConnectArgs;
import fm.TcpConnectSuccessArgs;
import fm.TcpSocket;
import fm.UdpSocket;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

/**
 * Represents an ICE media stream (audio, video, text, etc.).
 */
class ICEMediaStream extends Dynamic {

    /**
     * The double-underscore scalar fields below are only changed through setters that call
     * updateComponentProps, so each change reaches every component at once. The three
     * double-underscore lists (crypto attributes, encryption modes, media formats) are kept on the
     * stream only.
     */
    private String __cname;
    private ArrayList<SDPCryptoAttribute> __cryptoAttributes;
    private boolean __disableKeepAliveThread;
    private String __dtlsLocalFingerprint;
    private String __dtlsLocalFingerprintAlgorithm;
    private String __dtlsRemoteFingerprint;
    private String __dtlsRemoteFingerprintAlgorithm;
    /**
     * Starts with the constructor's modes, or {Default} when none are given. It grows when a
     * component reports a DTLS-negotiated mode and shrinks through removeEncryptionMode.
     */
    private ArrayList<EncryptionMode> __encryptionModes;
    private int __index;
    private ArrayList<ICEMediaFormat> __mediaFormats;
    private String __password;
    private String __peerCname;
    private String __peerPassword;
    private String __peerUsername;
    private StreamProtocol __protocol;
    private ICEAgentRole __role;
    private int __sctpChannelCount;
    private long __sctpMaxMessageSize;
    private int __sctpPort;
    private String __sctpProtocol;
    private String __sdpMediaType;
    private boolean __suppressPrivateCandidates;
    private boolean __suppressPublicCandidates;
    private boolean __suppressRelayCandidates;
    private long __tieBreaker;
    private boolean __useDtls;
    private String __username;
    /**
     * _closeRemaining counts components whose close has not yet called back. It is set before any
     * component is asked to close and decremented under _closeLock.
     */
    private Object _closeLock;
    private int _closeRemaining;
    private boolean _completed;
    private ICEComponent[] _components;
    private Direction _direction;
    private boolean _disableAutomaticReports;
    private boolean _disabled;
    private Certificate _dtlsCertificate;
    private EncryptionRole _encryptionRole;
    /**
     * Pairs the RTP timestamp of the first sent packet with the wall-clock ticks at which it was
     * sent; -1 means nothing has been sent yet. validateSrPacket extrapolates sender-report RTP
     * timestamps from this pair.
     */
    private long _firstSendRTPTimestamp;
    private long _firstSendTicks;
    /**
     * Counts recorded at the previous report, so each report block can compute loss over the
     * interval since the last one rather than since the start.
     */
    private long _lastExpectedPacketCount;
    private long _lastReceivedPacketCount;
    private long _lastReceiveTransit;
    private Object _lastReportLock;
    /**
     * Ticks of the last automatic report. -1 means no RTP has been sent or received yet, and the
     * first such event only starts the clock.
     */
    private long _lastReportSent;
    /**
     * NTP timestamp of the last received sender report and the local ticks when it arrived, both
     * guarded by _receiveRTCPLock and echoed in outgoing report blocks.
     */
    private long _lastSenderReportNTPTimestamp;
    private long _lastSenderReportTicks;
    /**
     * Passed to every real UdpSocket that createSocket makes. The field is package-visible, so it
     * can be set before candidates are gathered.
     */
    int _maxQueuedPackets = -1;
    /**
     * Lowest and highest extended packet index seen (sequence number plus 65536 times the rollover
     * count). Both are -1 until the first accepted RTP packet.
     */
    private long _maxReceivedPacketIndex;
    private long _minReceivedPacketIndex;
    private long _minReceivedRTPTimestamp;
    private long _minReceivedTicks;
    private boolean _multiplexRtpRtcp;
    private boolean _offerDtls;
    private SingleAction<ICEMediaStream> _onDeadStream;
    private EmptyAction _onDTLSFinished;
    private SingleAction<ICECandidate> _onLocalCandidate;
    private SingleAction<String> _onPeerClose;
    private SingleAction<ICEMediaStream> _onRelayFailure;
    private Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> _onRTCPPackets;
    private Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> _onRTPPacket;
    private EmptyAction _onSCTPFinished;
    private Action3<SCTPMessage, Integer, ICEMediaStream> _onSCTPMessage;
    private Action3<STUNMessage, ICECandidate, TransportAddress> _onSTUNMessage;
    /**
     * Range from which gatherHostCandidates picks even ports. Both start at -1 and are
     * package-visible, so they are set from outside before discovery.
     */
    int _portMax;
    int _portMin = -1;
    /**
     * State for extending 16-bit RTP sequence numbers: the highest number seen in the current
     * cycle (-1 before any) and the rollover count. Only getReceivedPacketIndex reads or changes
     * them.
     */
    private long _receivedHighestSequenceNumber;
    private long _receivedPacketCount;
    private long _receivedROC;
    /**
     * Running interarrival jitter estimate in RTP timestamp units, moved by one sixteenth of each
     * new transit change.
     */
    private double _receiveJitter;
    private Object _receiveRTCPLock;
    /**
     * Receive-side RTP clock cycles per tick, taken from the first accepted packet's format; -1
     * until then.
     */
    private double _receiveRTPCyclesPerTick;
    private Object _receiveRTPLock;
    /**
     * SSRC of the first accepted remote RTP packet, or -1 until then. Report blocks and feedback
     * packets name this source.
     */
    private long _remoteSynchronizationSource;
    /**
     * Ten million ticks. The clock conversions in this class assume 10,000,000 ticks per second,
     * so automatic reports go out at most about once a second.
     */
    private int _reportIntervalInTicks;
    private RtpMode _rtpMode;
    /**
     * SDES item type used for the CNAME in getSdes and matched in validateSdesPacket; 1 is the
     * CNAME item type of RTCP source descriptions.
     */
    private byte _sdesCnameType;
    private double _sendRTPCyclesPerTick;
    /**
     * Next sequence number for outgoing RTP packets that arrive without one. It wraps from 65535
     * to 0.
     */
    private int _sendSequenceNumber;
    /**
     * Guards _sentPacketCount and _sentOctetCount. Both counts are kept below 2^32 so they fit the
     * 32-bit sender report fields.
     */
    private Object _sentCountsLock;
    private long _sentOctetCount;
    private long _sentPacketCount;
    private TransportAddress[] _serverAddresses;
    /**
     * Keys under which the server allocate and bind arguments travel on the request args as
     * dynamic values. The shared success and failure callbacks read them back to learn which
     * request they belong to.
     */
    private String _serverAllocateArgsKey = "fm.icelink.icemediastream.serverallocateargs";
    private String _serverBindArgsKey = "fm.icelink.icemediastream.serverbindArgs";
    /**
     * TURN credentials stored by discoverCandidates. They are handed to every
     * ICEServerAllocateArgs built later, including those made by serverAllocateTcp and by
     * re-gathering after an allocation mismatch.
     */
    private String[] _turnPasswords;
    private String[] _turnRealms;
    private String[] _turnUsernames;
    /**
     * When non-null, createSocket binds virtual sockets on these adapters instead of real UDP
     * sockets.
     */
    private VirtualAdapter[] _virtualAdapters;

    /**
     * Gets or sets the cname property.
     */
    String getCname() {
        return __cname;
    }
    void setCname(String value) {
        __cname = value;
        // Every mirrored setter ends this way, so components never keep an old copy. During
        // construction the components array is still null and the call does nothing.
        updateComponentProps();
    }

    /**
     * Gets or sets the completed property.
     */
    public boolean getCompleted() {
        return _completed;
    }
    public void setCompleted() {
        // Components are marked first. The stream flag then makes serverBind, serverAllocate and
        // their failure handlers stop issuing or retrying requests, and makes a late TCP
        // connection close itself.
        for (ICEComponent component : getComponents()) {
            component.setCompleted();
        }
        setCompleted(true);
    }
    private void setCompleted(boolean value) {
        _completed = value;
    }

    /**
     * Gets or sets the components property.
     */
    ICEComponent[] getComponents() {
        return _components;
    }
    private void setComponents(ICEComponent[] value) {
        _components = value;
    }

    /**
     * Gets the crypto attributes.
     */
    public SDPCryptoAttribute[] getCryptoAttributes() {
        // Returns a fresh array, so callers see a snapshot. This is what lets removeEncryptionMode
        // remove attributes from the backing list while it loops.
        return __cryptoAttributes.toArray(new SDPCryptoAttribute[0]);
    }
    private void setCryptoAttributes(ArrayList<SDPCryptoAttribute> cryptoAttributes) {
        __cryptoAttributes = cryptoAttributes;
    }

    /**
     * Gets or sets the direction property.
     */
    Direction getDirection() {
        return _direction;
    }
    private void setDirection(Direction value) {
        _direction = value;
    }

    /**
     * Gets or sets the disableautomaticreports property.
     */
    boolean getDisableAutomaticReports() {
        return _disableAutomaticReports;
    }
    void setDisableAutomaticReports(boolean value) {
        _disableAutomaticReports = value;
    }

    /**
     * Gets or sets the disabled property.
     */
    public boolean getDisabled() {
        return _disabled;
    }
    public void setDisabled(boolean value) {
        _disabled = value;
    }

    /**
     * Gets or sets the disablekeepalivethread property.
     */
    boolean getDisableKeepAliveThread() {
        return __disableKeepAliveThread;
    }
    void setDisableKeepAliveThread(boolean value) {
        __disableKeepAliveThread = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the dtlscertificate property.
     */
    Certificate getDtlsCertificate() {
        return _dtlsCertificate;
    }
    void setDtlsCertificate(Certificate value) {
        _dtlsCertificate = value;
    }

    /**
     * Gets or sets the dtlslocalfingerprint property.
     */
    String getDtlsLocalFingerprint() {
        return __dtlsLocalFingerprint;
    }
    private void setDtlsLocalFingerprint(String value) {
        __dtlsLocalFingerprint = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the dtlslocalfingerprintalgorithm property.
     */
    String getDtlsLocalFingerprintAlgorithm() {
        return __dtlsLocalFingerprintAlgorithm;
    }
    private void setDtlsLocalFingerprintAlgorithm(String value) {
        __dtlsLocalFingerprintAlgorithm = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the dtlsremotefingerprint property.
     */
    String getDtlsRemoteFingerprint() {
        return __dtlsRemoteFingerprint;
    }
    private void setDtlsRemoteFingerprint(String value) {
        __dtlsRemoteFingerprint = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the dtlsremotefingerprintalgorithm property.
     */
    String getDtlsRemoteFingerprintAlgorithm() {
        return __dtlsRemoteFingerprintAlgorithm;
    }
    private void setDtlsRemoteFingerprintAlgorithm(String value) {
        __dtlsRemoteFingerprintAlgorithm = value;
        updateComponentProps();
    }

    /**
     * Gets the encryption modes.
     */
    public EncryptionMode[] getEncryptionModes() {
        // Returns a snapshot array; an empty list after removeEncryptionMode gives an empty array.
        return __encryptionModes.toArray(new EncryptionMode[0]);
    }

    /**
     * Gets or sets the encryption role.
     */
    public EncryptionRole getEncryptionRole() {
        return _encryptionRole;
    }
    private void setEncryptionRole(EncryptionRole value) {
        _encryptionRole = value;
    }

    /**
     * Gets or sets the fingerprint attribute.
     */
    public SDPFingerprintAttribute getFingerprintAttribute() {
        // Returns null until both the algorithm and the value are set; for a locally built stream
        // that happens in initializeEncryption(true). toSDPMediaDescription treats null as no DTLS
        // and writes crypto attributes instead.
        if (getDtlsLocalFingerprintAlgorithm() != null && getDtlsLocalFingerprint() != null) {
            return new SDPFingerprintAttribute(getDtlsLocalFingerprintAlgorithm(), getDtlsLocalFingerprint());
        }
        else {
            return null;
        }
    }
    private void setFingerprintAttribute(SDPFingerprintAttribute fingerprintAttribute) {
        // A missing fingerprint withdraws the DTLS offer. A present one is stored as this stream's
        // own fingerprint, which for a stream parsed from remote SDP is the remote side's
        // certificate hash.
        if (fingerprintAttribute == null) {
            setOfferDtls(false);
        }
        else {
            setDtlsLocalFingerprint(fingerprintAttribute.getFingerprint());
            setDtlsLocalFingerprintAlgorithm(fingerprintAttribute.getHashFunction());
        }
    }

    /**
     * Gets or sets the index property.
     */
    int getIndex() {
        return __index;
    }
    private void setIndex(int value) {
        __index = value;
        updateComponentProps();
    }

    /**
     * Gets the media formats.
     */
    public ICEMediaFormat[] getMediaFormats() {
        // Returns a snapshot array; getMediaFormatFromPayloadType builds one for every received
        // and first-sent packet.
        return __mediaFormats.toArray(new ICEMediaFormat[0]);
    }

    /**
     * Gets or sets the multiplexrtpandrtcp property.
     */
    boolean getMultiplexRtpRtcp() {
        return _multiplexRtpRtcp;
    }
    private void setMultiplexRtpRtcp(boolean value) {
        _multiplexRtpRtcp = value;
    }

    /**
     * Gets or sets the offerDtls property.
     */
    public boolean getOfferDtls() {
        return _offerDtls;
    }
    private void setOfferDtls(boolean value) {
        _offerDtls = value;
    }

    /**
     * Gets or sets the OnDeadStream event.
     */
    SingleAction<ICEMediaStream> getOnDeadStream() {
        return _onDeadStream;
    }
    void setOnDeadStream(SingleAction<ICEMediaStream> value) {
        _onDeadStream = value;
    }

    /**
     * Gets or sets the OnDTLSFinished event.
     */
    EmptyAction getOnDTLSFinished() {
        return _onDTLSFinished;
    }
    void setOnDTLSFinished(EmptyAction value) {
        _onDTLSFinished = value;
    }

    /**
     * Gets or sets the OnLocalCandidate event.
     */
    SingleAction<ICECandidate> getOnLocalCandidate() {
        return _onLocalCandidate;
    }
    void setOnLocalCandidate(SingleAction<ICECandidate> value) {
        _onLocalCandidate = value;
    }

    /**
     * Gets or sets the OnPeerClose event.
     */
    SingleAction<String> getOnPeerClose() {
        return _onPeerClose;
    }
    void setOnPeerClose(SingleAction<String> value) {
        _onPeerClose = value;
    }

    /**
     * Gets or sets the OnRelayFailure event.
     */
    SingleAction<ICEMediaStream> getOnRelayFailure() {
        return _onRelayFailure;
    }
    void setOnRelayFailure(SingleAction<ICEMediaStream> value) {
        _onRelayFailure = value;
    }

    /**
     * Gets or sets the OnRTCPPackets event.
     */
    Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> getOnRTCPPackets() {
        return _onRTCPPackets;
    }
    void setOnRTCPPackets(Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> value) {
        _onRTCPPackets = value;
    }

    /**
     * Gets or sets the OnRTPPacket event.
     */
    Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> getOnRTPPacket() {
        return _onRTPPacket;
    }
    void setOnRTPPacket(Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> value) {
        _onRTPPacket = value;
    }

    /**
     * Gets or sets the OnSCTPFinished event.
     */
    EmptyAction getOnSCTPFinished() {
        return _onSCTPFinished;
    }
    void setOnSCTPFinished(EmptyAction value) {
        _onSCTPFinished = value;
    }

    /**
     * Gets or sets the OnSCTPMessage event.
     */
    Action3<SCTPMessage, Integer, ICEMediaStream> getOnSCTPMessage() {
        return _onSCTPMessage;
    }
    void setOnSCTPMessage(Action3<SCTPMessage, Integer, ICEMediaStream> value) {
        _onSCTPMessage = value;
    }

    /**
     * Gets or sets the OnSTUNMessage event.
     */
    Action3<STUNMessage, ICECandidate, TransportAddress> getOnSTUNMessage() {
        return _onSTUNMessage;
    }
    void setOnSTUNMessage(Action3<STUNMessage, ICECandidate, TransportAddress> value) {
        _onSTUNMessage = value;
    }

    /**
     * Gets or sets the password property.
     */
    String getPassword() {
        return __password;
    }
    void setPassword(String value) {
        __password = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the peercname property.
     */
    String getPeerCname() {
        return __peerCname;
    }
    void setPeerCname(String value) {
        __peerCname = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the peerpassword property.
     */
    String getPeerPassword() {
        return __peerPassword;
    }
    void setPeerPassword(String value) {
        __peerPassword = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the peerusername property.
     */
    String getPeerUsername() {
        return __peerUsername;
    }
    void setPeerUsername(String value) {
        __peerUsername = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the protocol property.
     */
    StreamProtocol getProtocol() {
        return __protocol;
    }
    private void setProtocol(StreamProtocol value) {
        __protocol = value;
        updateComponentProps();
    }

    /**
     * Sets the remote fingerprint attribute.
     */
    public void setRemoteFingerprintAttribute(SDPFingerprintAttribute fingerprintAttribute) {
        // Null means the peer sent no fingerprint, so DTLS is turned off for this stream and,
        // through setUseDtls, for its components. Otherwise the peer's hash function and value are
        // mirrored into every component.
        if (fingerprintAttribute == null) {
            setUseDtls(false);
        }
        else {
            setDtlsRemoteFingerprint(fingerprintAttribute.getFingerprint());
            setDtlsRemoteFingerprintAlgorithm(fingerprintAttribute.getHashFunction());
        }
    }

    /**
     * Gets or sets the role property.
     */
    ICEAgentRole getRole() {
        return __role;
    }
    void setRole(ICEAgentRole value) {
        __role = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the rtpmode property.
     */
    RtpMode getRtpMode() {
        return _rtpMode;
    }
    private void setRtpMode(RtpMode value) {
        _rtpMode = value;
    }

    /**
     * Gets or sets the sctpchannelcount property.
     */
    int getSctpChannelCount() {
        return __sctpChannelCount;
    }
    private void setSctpChannelCount(int value) {
        __sctpChannelCount = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the sctpmaxmessagesize property.
     */
    long getSctpMaxMessageSize() {
        return __sctpMaxMessageSize;
    }
    private void setSctpMaxMessageSize(long value) {
        __sctpMaxMessageSize = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the sctpport property.
     */
    int getSctpPort() {
        return __sctpPort;
    }
    private void setSctpPort(int value) {
        __sctpPort = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the sctpprotocol property.
     */
    String getSctpProtocol() {
        return __sctpProtocol;
    }
    private void setSctpProtocol(String value) {
        __sctpProtocol = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the sdpmediatype property.
     */
    String getSdpMediaType() {
        return __sdpMediaType;
    }
    private void setSdpMediaType(String value) {
        __sdpMediaType = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the servers property.
     */
    TransportAddress[] getServerAddresses() {
        return _serverAddresses;
    }
    private void setServerAddresses(TransportAddress[] value) {
        _serverAddresses = value;
    }

    /**
     * Gets or sets the suppressprivatecandidates property.
     */
    boolean getSuppressPrivateCandidates() {
        return __suppressPrivateCandidates;
    }
    void setSuppressPrivateCandidates(boolean value) {
        __suppressPrivateCandidates = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the suppresspubliccandidates property.
     */
    boolean getSuppressPublicCandidates() {
        return __suppressPublicCandidates;
    }
    void setSuppressPublicCandidates(boolean value) {
        __suppressPublicCandidates = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the suppressrelaycandidates property.
     */
    boolean getSuppressRelayCandidates() {
        return __suppressRelayCandidates;
    }
    void setSuppressRelayCandidates(boolean value) {
        __suppressRelayCandidates = value;
        updateComponentProps();
    }

    private long _synchronizationSource;
    /**
     * Gets or sets the synchronization source property.
     */
    long getSynchronizationSource() {
        return _synchronizationSource;
    }
    private void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }

    /**
     * Gets or sets the tiebreaker property.
     */
    long getTieBreaker() {
        return __tieBreaker;
    }
    void setTieBreaker(long value) {
        __tieBreaker = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the UseDtls property.
     */
    boolean getUseDtls() {
        return __useDtls;
    }
    private void setUseDtls(boolean value) {
        __useDtls = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the username property.
     */
    String getUsername() {
        return __username;
    }
    void setUsername(String value) {
        __username = value;
        updateComponentProps();
    }

    /**
     * Gets or sets the virtualAdapters property.
     */
    VirtualAdapter[] getVirtualAdapters() {
        return _virtualAdapters;
    }
    void setVirtualAdapters(VirtualAdapter[] value) {
        _virtualAdapters = value;
    }

    public ICEMediaStream(TransportAddress[] serverAddresses, ICEMediaFormat[] mediaFormats, String sdpMediaType, StreamProtocol protocol, RtpMode rtpMode, Direction direction, EncryptionMode[] encryptionModes, EncryptionRole encryptionRole, boolean offerDtls, boolean multiplexRtpRtcp, String sctpProtocol, int sctpChannelCount, int sctpPort, long sctpMaxMessageSize, int index) throws Exception {
        _portMax = -1;
        __encryptionModes = new ArrayList<EncryptionMode>();
        __cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
        __mediaFormats = new ArrayList<ICEMediaFormat>();
        // The starting sequence number is a random value offset by 512, so the first outgoing
        // number is at least 512.
        _sendSequenceNumber = LockedRandomizer.next(64512) + 512;
        _sentPacketCount = 0;
        _sentOctetCount = 0;
        _sentCountsLock = new Object();
        _firstSendRTPTimestamp = -1;
        _firstSendTicks = -1;
        _sendRTPCyclesPerTick = -1;
        _lastReportSent = -1;
        _lastReportLock = new Object();
        _reportIntervalInTicks = (int) (1.0 * 10000000.0);
        _sdesCnameType = (byte) 1;
        _remoteSynchronizationSource = -1;
        _minReceivedPacketIndex = -1;
        _maxReceivedPacketIndex = -1;
        _receivedPacketCount = 0;
        _lastReceivedPacketCount = 0;
        _lastExpectedPacketCount = 0;
        _lastReceiveTransit = 0;
        _receiveJitter = 0.0;
        _lastSenderReportNTPTimestamp = 0;
        _lastSenderReportTicks = 0;
        _minReceivedRTPTimestamp = -1;
        _minReceivedTicks = -1;
        _receiveRTPCyclesPerTick = -1;
        _receiveRTPLock = new Object();
        _receiveRTCPLock = new Object();
        _receivedHighestSequenceNumber = -1;
        _receivedROC = 0;
        _closeRemaining = 0;
        _closeLock = new Object();

        // serverAddresses, mediaFormats and sdpMediaType are required. encryptionModes is iterated
        // when offerDtls is true, so it must then be non-null.
        if (serverAddresses == null) {
            throw new Exception("serverAddresses cannot be null.");
        }
        if (mediaFormats == null) {
            throw new Exception("mediaFormats cannot be null.");
        }
        if (sdpMediaType == null) {
            throw new Exception("sdpMediaType cannot be null.");
        }

        // DTLS stays offered only when every listed mode is Default. For example, modes {Default,
        // Aes128Weak} clear offerDtls, and for an SCTP stream that makes the check below throw.
        if (offerDtls) {
            for (EncryptionMode mode : encryptionModes) {
                if (mode != EncryptionMode.Default) {
                    offerDtls = false;
                }
            }
        }

        // The local SSRC is four random bytes read as a network-order 32-bit integer into a long.
        byte[] synchronizationSourceBytes = new byte[4];
        LockedRandomizer.nextBytes(synchronizationSourceBytes);
        setSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(synchronizationSourceBytes, 0));
        setServerAddresses(serverAddresses);
        setSdpMediaType(sdpMediaType);
        setIndex(index);
        setRtpMode(rtpMode);
        setDirection(direction);
        setProtocol(protocol);
        // Checked after the mode loop, so the offerDtls tested here is the value that loop may
        // already have cleared.
        if (protocol == StreamProtocol.Sctp) {
            if (offerDtls == false) {
                throw new Exception("SCTP streams require DTLS.");
            }
        }
        ArrayListExtensions.addRange(__encryptionModes, encryptionModes);
        ArrayListExtensions.addRange(__mediaFormats, mediaFormats);
        setEncryptionRole(encryptionRole);
        setOfferDtls(offerDtls);
        setMultiplexRtpRtcp(multiplexRtpRtcp);
        setSctpProtocol(sctpProtocol);
        setSctpChannelCount(sctpChannelCount);
        setSctpPort(sctpPort);
        setSctpMaxMessageSize(sctpMaxMessageSize);

        // An empty mode list becomes {Default}, so right after construction getEncryptionModes is
        // never empty and initializeEncryption has at least one mode to key.
        if (ArrayListExtensions.getCount(__encryptionModes) == 0) {
            __encryptionModes.add(EncryptionMode.Default);
        }

        StreamProtocol multiplexProtocol = getProtocol();
        // Component ids start at 1, and fetchComponentById maps id n to slot n-1. A muxed or SCTP
        // stream has only component 1; otherwise component 2 carries RTCP on the port above
        // component 1.
        if (getMultiplexRtpRtcp() || (multiplexProtocol == StreamProtocol.Sctp)) {
            setComponents(new ICEComponent[] {
                new ICEComponent(1)
            });
        }
        else {
            setComponents(new ICEComponent[] {
                new ICEComponent(1),
                new ICEComponent(2)
            });
        }

        // The setters above ran while the components array was still null, so this is the first
        // call that copies the settings into the new components.
        updateComponentProps();
    }

    /**
     * Adds a media format to this stream.
     *
     * @param format The media format to add.
     */
    public void addMediaFormat(ICEMediaFormat format) {
        // Appends without a duplicate check. For incoming packets getMediaFormatFromPayloadType
        // uses the first format whose payload type matches.
        __mediaFormats.add(format);
    }

    /**
     * Closes the stream.
     *
     * @param reason The reason for closing.
     * @param callbackState The callback to execute once all components are closed.
     * @throws Exception This method may throw an exception if something goes wrong.
     */
    public void close(String reason, CallbackState callbackState) throws Exception {
        // For RTP, a final report plus BYE goes out before the components shut down, while the
        // RTCP component can still send. sendBye logs a failure rather than throwing.
        if (getProtocol() == StreamProtocol.Rtp) {
            sendBye(reason);
        }
        // The counter covers all components before any close starts, so a component that completes
        // synchronously cannot bring it to zero while others are still open.
        _closeRemaining = ArrayExtensions.getLength(getComponents());
        for (ICEComponent component : getComponents()) {
            final ICEMediaStream self = this;
            // Each component gets its own wrapper around the caller's callbackState. Exceptions
            // from closeComplete are swallowed inside the wrapper.
            component.close(reason, new CallbackState(new SingleAction<Object>() {
                public void invoke(Object state) {
                    try {
                        self.closeComplete(state);
                    } catch (Exception ignore) {}
                }
            }, callbackState));
        }
    }
    private void closeComplete(Object state) {
        // Decrements under the lock so concurrent completions are each counted once. Only the call
        // that reaches zero goes on, and it runs the callback outside the lock; a two-component
        // stream therefore runs it after the second close.
        synchronized (_closeLock) {
            _closeRemaining--;
            if (_closeRemaining > 0) {
                return;
            }
        }
        // All components are closed.
        if (state != null) {
            ((CallbackState) state).execute();
        }
    }

    private void createSocket(boolean ipv6, String ipAddress, int port, Holder<UdpSocket> socket, Holder<VirtualUdpSocket> virtualSocket, BooleanHolder addressInUse) throws Exception {
        // Results come back through the holders: on the virtual path socket is null and
        // virtualSocket is bound, and on the real path it is the reverse. The virtual path throws
        // when no adapter has exactly this IP address and never reports the address as in use.
        if (getVirtualAdapters() != null) {
            socket.setValue(null);
            VirtualAdapter adapter = null;
            for (VirtualAdapter virtualAdapter : getVirtualAdapters()) {
                if (Objects.equals(virtualAdapter.getIPAddress(), ipAddress)) {
                    adapter = virtualAdapter;
                    break;
                }
            }
            if (adapter == null) {
                throw new Exception("Could not find matching virtual adapter.");
            }
            addressInUse.setValue(false);
            virtualSocket.setValue(new VirtualUdpSocket(adapter));
            virtualSocket.getValue().bind(ipAddress, port);
            return;
        }
        virtualSocket.setValue(null);
        socket.setValue(new UdpSocket(ipv6));
        socket.getValue().setMaxQueuedPackets(_maxQueuedPackets);
        // A bind failure is not propagated. It is reported as addressInUse = true, so
        // gatherHostCandidates moves on to another port.
        try {
            socket.getValue().bind(ipAddress, port, addressInUse);
        }
        catch (Exception ex) {
            addressInUse.setValue(true);
        }
    }

    /**
     * Initialize encryption using the specified parameters.
     *
     * @param useDtls Indicates whether or not DTLS should be used.
     *
     * @throws Exception This method may throw an exception if something goes wrong.
     */
    public void initializeEncryption(boolean useDtls) throws Exception {
        // When useDtls is true, a DTLS certificate must already be set: each component receives
        // its own clone, and the local fingerprint is the SHA-256 hash of that certificate.
        setUseDtls(useDtls);
        if (getUseDtls()) {
            for (ICEComponent component : getComponents()) {
                component.initializeDtls(getEncryptionRole(), getRole(), getEncryptionModes(), getDtlsCertificate().clone());
            }
            // The fingerprint is set after the components are initialized, and both setters push
            // the new value to every component.
            setDtlsLocalFingerprintAlgorithm("sha-256");
            setDtlsLocalFingerprint(getDtlsCertificate().toX509().getSha256FingerprintString());
        }

        // For each mode among Default, Aes128Weak, NullStrong and NullWeak, a fresh 16-byte key
        // and 14-byte salt from SecureRandom go into a crypto attribute with tag 1; other modes
        // get none. Attributes are made even when DTLS is on, and they are appended to any already
        // held.
        ArrayList<SDPCryptoAttribute> crypto = new ArrayList<SDPCryptoAttribute>();
        SecureRandom keyRandom = new SecureRandom();
        for (EncryptionMode mode : getEncryptionModes()) {
            if (mode == EncryptionMode.Default ||
                mode == EncryptionMode.Aes128Weak ||
                mode == EncryptionMode.NullStrong ||
                mode == EncryptionMode.NullWeak) {

                byte[] key = new byte[16];
                keyRandom.nextBytes(key);
                byte[] salt = new byte[14];
                keyRandom.nextBytes(salt);
                String cryptoSuite = SDPCryptoSuite.getCryptoSuite(mode);
                crypto.add(new SDPCryptoAttribute(1, cryptoSuite).setKeySalt(key, salt));
            }
        }
        ArrayListExtensions.addRange(__cryptoAttributes, crypto.toArray(new SDPCryptoAttribute[0]));
    }

    /**
     * Negotiates encryption with the remote media stream.
     *
     * @param remoteMediaStream The remote media stream
     * @throws Exception This method may throw an exception if no encryption could be negotiated.
     */
    public void initialize(ICEMediaStream remoteMediaStream) throws Exception {
        // remoteMediaStream must already hold the peer's crypto attributes and DTLS offer, as
        // fromSDPMediaDescription sets them.
        initializeEncryption(remoteMediaStream);
    }
    private void initializeEncryption(ICEMediaStream remoteMediaStream) throws Exception {
        // A side counts as secure when it has any crypto attribute or offers DTLS. Neither secure
        // gives every component one shared Null encryptor, both offering DTLS assigns no encryptor
        // here, both secure otherwise needs a matching SDES suite, and exactly one secure side
        // throws.
        boolean localSecure = ArrayExtensions.getLength(getCryptoAttributes()) > 0 || getOfferDtls();
        boolean remoteSecure = ArrayExtensions.getLength(remoteMediaStream.getCryptoAttributes()) > 0 || remoteMediaStream.getOfferDtls();

        if (localSecure == false && remoteSecure == false) {
            Encryptor encryptor = new Encryptor(getProtocol(), EncryptionMode.Null, null, null, null, null);
            for (ICEComponent component : getComponents()) {
                component.setEncryptor(encryptor);
            }
            return;
        }
        else if (localSecure && remoteSecure) {
            if (getOfferDtls() && remoteMediaStream.getOfferDtls()) {
                // DTLS was used.
                return;
            }
            else {
                boolean mediaEncryptionInitialized = false;
                // Local attributes are tried in order and, for each, the remote ones in order; the
                // first pair with the same recognized suite wins. For example, local
                // {AES_CM_128_HMAC_SHA1_80, AES_CM_128_HMAC_SHA1_32} against remote
                // {AES_CM_128_HMAC_SHA1_32} pairs on the second local attribute. One encryptor
                // built from both sides' keys and salts is shared by all components.
                for (SDPCryptoAttribute localAttribute : getCryptoAttributes()) {
                    for (SDPCryptoAttribute remoteAttribute : remoteMediaStream.getCryptoAttributes()) {
                        if (Objects.equals(localAttribute.getCryptoSuite(), remoteAttribute.getCryptoSuite())) {
                            if (Objects.equals(localAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA180()) ||
                                Objects.equals(localAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA132()) ||
                                Objects.equals(localAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA180()) ||
                                Objects.equals(localAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA132())) {

                                Encryptor encryptor = new Encryptor(getProtocol(), SDPCryptoSuite.getEncryptionMode(localAttribute.getCryptoSuite()), localAttribute.getKey(), localAttribute.getSalt(), remoteAttribute.getKey(), remoteAttribute.getSalt());
                                for (ICEComponent component : getComponents()) {
                                    component.setEncryptor(encryptor);
                                }
                                mediaEncryptionInitialized = true;
                                break;
                            }
                            else {
                                // A suite both sides list but that is not one of the four handled
                                // here is logged and skipped, and the search goes on.
                                Log.warnFormat("A common encryption standard was detected but not recognized: {0}", new String[] { localAttribute.getCryptoSuite() });
                            }
                        }
                    }
                    if (mediaEncryptionInitialized) {
                        break;
                    }
                }
                if (mediaEncryptionInitialized) {
                    return;
                }
                else {
                    throw new Exception("A common encryption standard could not be negotiated.");
                }
            }
        }
        else {
            // Exactly one side is secure. A secure local side facing a plain remote throws. A
            // plain local side throws with a message saying what the remote requires, and names
            // its suites when the remote offers only SDES.
            if (localSecure && remoteSecure == false) {
                throw new Exception("Remote stream is not secure.");
            }
            else if (localSecure == false && remoteSecure) {
                if (remoteMediaStream.getOfferDtls()) {
                    throw new Exception("Remote stream requires a secure connection using DTLS.");
                }
                else {
                    ArrayList<String> remoteCryptoSuites = new ArrayList<String>();
                    for (SDPCryptoAttribute cryptoAttribute : remoteMediaStream.getCryptoAttributes()) {
                        remoteCryptoSuites.add(cryptoAttribute.getCryptoSuite());
                    }
                    throw new Exception(StringExtensions.format("Remote stream requires a secure connection using one of the following crypto suites: {0}", StringExtensions.join(", ", remoteCryptoSuites.toArray(new String[0]))));
                }
            }
        }
    }

    private void assignLocalPreferencesToHostCandidates(ICEUdpHostCandidate[] hostCandidates) throws Exception {
        // Maps adapter speeds linearly onto 0..65535, so the fastest adapter gets 65535 and the
        // slowest 0, then moves duplicates to the nearest free value. Example: speeds 100, 1000
        // and 1000 give a range of 900 and a scale of about 72.82. The first two map to 0 and
        // 65535; the third also maps to 65535, finds it taken, and moves down to 65534.
        long[] adapterSpeeds = new long[ArrayExtensions.getLength(hostCandidates)];
        long minSpeed = -1;
        long maxSpeed = -1;

        for (int i = 0; i < ArrayExtensions.getLength(hostCandidates); i++) {
            long adapterSpeed = hostCandidates[i].getAdapterSpeed();
            adapterSpeeds[i] = adapterSpeed;
            if (minSpeed == -1 || adapterSpeed < minSpeed) {
                minSpeed = adapterSpeed;
            }
            if (maxSpeed == -1 || adapterSpeed > maxSpeed) {
                maxSpeed = adapterSpeed;
            }
        }

        int maxPreference = 65535; // 2 ^ 16 - 1
        long speedRange = maxSpeed - minSpeed;
        double preferenceScale = 0.0D;
        // With one candidate, or all speeds equal, the range is 0 and the scale stays 0. Every
        // candidate then starts at 65535, and the collision loop spreads them to 65535, 65534,
        // 65533 and so on.
        if (speedRange > 0) {
            preferenceScale = maxPreference / (double) speedRange;
        }

        HashMap<String, Object> usedPreferences = new HashMap<String, Object>();
        for (ICEUdpHostCandidate candidate : hostCandidates) {
            long adapterOffset = candidate.getAdapterSpeed() - minSpeed;
            if (preferenceScale == 0.0D) {
                candidate.setLocalPreference(maxPreference);
            }
            else {
                double scaledPreference = adapterOffset * preferenceScale;
                candidate.setLocalPreference((int) scaledPreference);
            }
            // Move to the next free preference value.
            boolean preferenceSubtract = true;
            // Collisions step downward. Only when a candidate reaches 0 does its direction flip to
            // upward, so the search does not go below 0.
            while (usedPreferences.containsKey(IntegerExtensions.toString(candidate.getLocalPreference()))) {
                if (candidate.getLocalPreference() == 0) {
                    preferenceSubtract = false;
                }
                int localPreference = candidate.getLocalPreference();
                if (preferenceSubtract) {
                    localPreference--;
                }
                else {
                    localPreference++;
                }
                candidate.setLocalPreference(localPreference);
            }
            // Keys are the decimal strings of taken preferences; the stored object is only a
            // placeholder.
            HashMapExtensions.getItem(usedPreferences).put(IntegerExtensions.toString(candidate.getLocalPreference()), new Object());
        }
    }

    /**
     * Gathers host candidates from the specified local addresses.
     *
     * @param localAddresses The addresses to gather host candidates from.
     * @param turnUsernames The usernames of the TURN accounts.
     * @param turnRealms The realms of the TURN accounts.
     * @param turnPasswords The passwords of the TURN accounts.
     * @throws Exception
     */
    public void discoverCandidates(ICELocalAddress[] localAddresses, String[] turnUsernames, String[] turnRealms, String[] turnPasswords) throws Exception {
        // The TURN credentials are kept because allocations start later, from startHostCandidates
        // and its retries, not here.
        _turnUsernames = turnUsernames;
        _turnRealms = turnRealms;
        _turnPasswords = turnPasswords;

        //
        // Gather host candidates.
        //
        ArrayList<ICEUdpHostCandidate> hostCandidateList = new ArrayList<ICEUdpHostCandidate>();
        for (ICELocalAddress localAddress : localAddresses) {
            // An address that fails, for example with all ports in use, is logged and skipped, so
            // discovery goes on with the others. If every address fails, the stream simply has no
            // host candidates.
            try {
                // Add next host candidates.
                ArrayListExtensions.addRange(hostCandidateList, gatherHostCandidates(localAddress));
            }
            catch (Exception ex) {
                Log.warn(StringExtensions.format("Could not gather host candidates from {0}.", localAddress.toString()), ex);
            }
        }
        ICEUdpHostCandidate[] hostCandidates = hostCandidateList.toArray(new ICEUdpHostCandidate[0]);
        // Preferences must be set before startHostCandidates, because that is where candidates are
        // added to components and announced.
        assignLocalPreferencesToHostCandidates(hostCandidates);

        startHostCandidates(hostCandidates);
    }
    private void discoverCandidatesServerAllocateSuccess(ICEServerAllocateSuccessArgs e) throws Exception {
        // The host candidate's 1-based component id selects the component that also receives the
        // derived candidates.
        ICEComponent component = fetchComponentById(e.getHostCandidate().getComponentId());

        // Each derived candidate is stored and announced only when no candidate of that component
        // has the same redundancy key. Two servers reporting the same public address therefore
        // yield one candidate.
        if (isRedundant(e.getServerReflexiveCandidate(), component) == false) {
            // Store candidate.
            component.addCandidate(e.getServerReflexiveCandidate(), getRole());
            raiseLocalCandidate(e.getServerReflexiveCandidate());
        }
        if (isRedundant(e.getRelayedCandidate(), component) == false) {
            // Store candidate.
            component.addCandidate(e.getRelayedCandidate(), getRole());
            raiseLocalCandidate(e.getRelayedCandidate());
        }
    }
    private void discoverCandidatesServerBindSuccess(ICEServerBindSuccessArgs e) throws Exception {
        ICEComponent component = fetchComponentById(e.getHostCandidate().getComponentId());

        if (isRedundant(e.getServerReflexiveCandidate(), component) == false) {
            // Store candidate.
            component.addCandidate(e.getServerReflexiveCandidate(), getRole());
            raiseLocalCandidate(e.getServerReflexiveCandidate());
        }
    }
    ICEComponent fetchComponentById(int id) {
        // An id of 0, or one larger than the component count, throws
        // ArrayIndexOutOfBoundsException.
        return getComponents()[id - 1];
    }

    /**
     * Creates a media stream from the information in the specified SDP media description.
     *
     * @param mediaDescription The SDP media description to extract information from.
     * @param message The SDP message that contains the specified media description.
     * @param serverAddresses The servers that will be used to establish a path.
     * @param index The index of the current stream.
     * @return The media stream
     * @throws Exception
     */
    public static ICEMediaStream fromSDPMediaDescription(SDPMediaDescription mediaDescription, SDPMessage message, TransportAddress[] serverAddresses, int index) throws Exception {
        // Session-level attributes are read first and media-level ones second. For single-valued
        // attributes (fingerprint, ufrag, password, setup, direction) the media-level value
        // therefore wins, while crypto attributes from both levels are collected together.
        ArrayList<SDPRtpMapAttribute> rtpMaps = new ArrayList<SDPRtpMapAttribute>();
        ArrayList<SDPCryptoAttribute> crypto = new ArrayList<SDPCryptoAttribute>();
        SDPFingerprintAttribute fingerprintAttribute = null;
        SDPIceUfragAttribute ufrag = null;
        SDPIcePasswordAttribute password = null;
        SDPSetupAttribute setup = null;
        SDPRtcpMuxAttribute rtcpMux = null;

        SDPSctpMapAttribute sctpMapAttribute = null;
        SDPSctpMaxMessageSizeAttribute sctpMaxMessageSizeAttribute = null;

        SDPSsrcAttribute ssrcAttribute = null;

        // Direction stays SendReceive when neither level gives one.
        Direction streamDirection = Direction.SendReceive;
        for (SDPAttribute attribute : message.getSessionAttributes()) {
            if (attribute instanceof SDPCryptoAttribute) {
                crypto.add((SDPCryptoAttribute)attribute);
            }
            else if (attribute instanceof SDPFingerprintAttribute) {
                fingerprintAttribute = (SDPFingerprintAttribute)attribute;
            }
            else if (attribute instanceof SDPIceUfragAttribute) {
                ufrag = (SDPIceUfragAttribute)attribute;
            }
            else if (attribute instanceof SDPIcePasswordAttribute) {
                password = (SDPIcePasswordAttribute)attribute;
            }
            else if (attribute instanceof SDPSetupAttribute) {
                setup = (SDPSetupAttribute)attribute;
            }
            else if (attribute instanceof SDPSendReceiveAttribute) {
                streamDirection = Direction.SendReceive;
            }
            else if (attribute instanceof SDPSendOnlyAttribute) {
                streamDirection = Direction.SendOnly;
            }
            else if (attribute instanceof SDPReceiveOnlyAttribute) {
                streamDirection = Direction.ReceiveOnly;
            }
            else if (attribute instanceof SDPInactiveAttribute) {
                streamDirection = Direction.Inactive;
            }
        }

        for (SDPAttribute attribute : mediaDescription.getMediaAttributes()) {
            if (attribute instanceof SDPRtpMapAttribute) {
                rtpMaps.add((SDPRtpMapAttribute)attribute);
            }
            else if (attribute instanceof SDPCryptoAttribute) {
                crypto.add((SDPCryptoAttribute)attribute);
            }
            else if (attribute instanceof SDPFingerprintAttribute) {
                fingerprintAttribute = (SDPFingerprintAttribute)attribute;
            }
            else if (attribute instanceof SDPIceUfragAttribute) {
                ufrag = (SDPIceUfragAttribute)attribute;
            }
            else if (attribute instanceof SDPIcePasswordAttribute) {
                password = (SDPIcePasswordAttribute)attribute;
            }
            else if (attribute instanceof SDPSetupAttribute) {
                setup = (SDPSetupAttribute)attribute;
            }
            else if (attribute instanceof SDPRtcpMuxAttribute) {
                rtcpMux = (SDPRtcpMuxAttribute)attribute;
            }
            else if (attribute instanceof SDPSendReceiveAttribute) {
                streamDirection = Direction.SendReceive;
            }
            else if (attribute instanceof SDPSendOnlyAttribute) {
                streamDirection = Direction.SendOnly;
            }
            else if (attribute instanceof SDPReceiveOnlyAttribute) {
                streamDirection = Direction.ReceiveOnly;
            }
            else if (attribute instanceof SDPInactiveAttribute) {
                streamDirection = Direction.Inactive;
            }
            else if (attribute instanceof SDPSctpPortAttribute) {
                // Ignored.
            }
            else if (attribute instanceof SDPSctpMaxMessageSizeAttribute) {
                sctpMaxMessageSizeAttribute = (SDPSctpMaxMessageSizeAttribute)attribute;
            }
            else if (attribute instanceof SDPSctpMapAttribute) {
                sctpMapAttribute = (SDPSctpMapAttribute)attribute;
            }
            else if (attribute instanceof SDPSsrcAttribute) {
                // Only ssrc lines with a cname are kept, and the last such line wins.
                SDPSsrcAttribute currentSsrcAttribute = (SDPSsrcAttribute)attribute;
                if (Objects.equals(currentSsrcAttribute.getAttributeName(), "cname")) {
                    ssrcAttribute = currentSsrcAttribute;
                }
            }
        }

        ICEMediaFormat[] mediaFormatArray = null;
        // Defaults used when the SCTP attributes are missing: protocol name icelink, 65535 inbound
        // streams, and, set below, port 5000 and a 65536-byte message limit.
        String sctpProtocol = "icelink";
        int maxInboundStreams = 65535;
        // Any transport protocol containing SCTP selects SCTP, and everything else is treated as
        // RTP. SCTP sections carry no RTP formats.
        StreamProtocol protocol = (StringExtensions.indexOf(mediaDescription.getMedia().getTransportProtocol(), "SCTP") >= 0 ? StreamProtocol.Sctp : StreamProtocol.Rtp);
        if (protocol == StreamProtocol.Sctp) {
            if (sctpMapAttribute != null) {
                sctpProtocol = sctpMapAttribute.getSctpProtocol();
            }
            mediaFormatArray = new ICEMediaFormat[0];
        }
        else {
            mediaFormatArray = new ICEMediaFormat[ArrayListExtensions.getCount(rtpMaps)];
            for (int i = 0; i < ArrayListExtensions.getCount(rtpMaps); i++) {
                SDPRtpMapAttribute rtpMap = ArrayListExtensions.getItem(rtpMaps).get(i);
                // Each rtpmap line becomes one format, in the order listed; payload types without
                // an rtpmap line get no format.
                mediaFormatArray[i] = new ICEMediaFormat(rtpMap.getPayloadType(), rtpMap.getEncodingName(), rtpMap.getClockRate(), rtpMap.getEncodingParameters());
            }
        }

        ArrayList<EncryptionMode> encryptionModesArray = new ArrayList<EncryptionMode>();
        // A fingerprint means DTLS is offered. Each recognized SDES suite maps to one mode and
        // other suites add none. With neither, the list is {Null}; with a fingerprint but no
        // crypto it stays empty, and the constructor turns it into {Default}.
        boolean offerDtls = (fingerprintAttribute != null);
        for (SDPCryptoAttribute cryptoAttribute : crypto) {
            if (Objects.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA180())) {
                encryptionModesArray.add(EncryptionMode.Default);
            }
            else if (Objects.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA132())) {
                encryptionModesArray.add(EncryptionMode.Aes128Weak);
            }
            else if (Objects.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA180())) {
                encryptionModesArray.add(EncryptionMode.NullStrong);
            }
            else if (Objects.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA132())) {
                encryptionModesArray.add(EncryptionMode.NullWeak);
            }
        }
        if (ArrayListExtensions.getCount(encryptionModesArray) == 0 && offerDtls == false) {
            encryptionModesArray.add(EncryptionMode.Null);
        }

        EncryptionRole role = EncryptionRole.Default;
        // Only active and passive map to explicit roles. actpass or any other value leaves
        // Default, which is what toSDPMediaDescription writes back as actpass.
        if (setup != null) {
            if (Objects.equals(setup.getSetup(), SDPSetup.getActive())) {
                role = EncryptionRole.Active;
            }
            else if (Objects.equals(setup.getSetup(), SDPSetup.getPassive())) {
                role = EncryptionRole.Passive;
            }
        }

        RtpMode rtpMode = RtpMode.Extended;

        boolean multiplexRtpRtcp = false;
        int sctpPort = 5000;
        long sctpMaxMessageSize = 65536;

        if (protocol == StreamProtocol.Sctp) {
            if (sctpMapAttribute != null) {
                sctpPort = sctpMapAttribute.getPort();
                // A request for more than 65535 streams is only logged; the stream is still
                // created with 65535.
                if (maxInboundStreams < sctpMapAttribute.getStreams()) {
                    Log.warn(StringExtensions.format("Remote client requests {0} inbound streams, while this client is setup to accept {1} streams.", sctpMapAttribute.getStreams(), maxInboundStreams));
                }
            }
            if (sctpMaxMessageSizeAttribute != null) {
                sctpMaxMessageSize = sctpMaxMessageSizeAttribute.getMaxMessageSize();
            }
        }
        else {
            // The presence of rtcp-mux decides multiplexing, and the RTP mode comes from the
            // transport protocol string.
            multiplexRtpRtcp = (rtcpMux != null);
            rtpMode = SDPRtpAvpMedia.toRtpMode(mediaDescription.getMedia().getTransportProtocol());
        }

        // The constructor may clear offerDtls when non-Default modes are present, so an SCTP
        // section that carries crypto attributes, or has no fingerprint, throws here.
        ICEMediaStream mediaStream = new ICEMediaStream(serverAddresses, mediaFormatArray, mediaDescription.getMedia().getMediaType(), protocol, rtpMode, streamDirection, encryptionModesArray.toArray(new EncryptionMode[0]), role, offerDtls, multiplexRtpRtcp, sctpProtocol, maxInboundStreams, sctpPort, sctpMaxMessageSize, index);
        // The parsed crypto list replaces the empty one the constructor made, and it still
        // includes suites that mapped to no mode.
        mediaStream.setCryptoAttributes(crypto);
        if (fingerprintAttribute != null) {
            mediaStream.setFingerprintAttribute(fingerprintAttribute);
        }
        // Port 0 in the m-line marks the stream disabled, the same value toSDPMediaDescription
        // writes for a disabled stream.
        if (mediaDescription.getMedia().getTransportPort() == 0) {
            mediaStream.setDisabled(true);
        }
        if (ssrcAttribute != null) {
            mediaStream.setCname(ssrcAttribute.getAttributeValue());
        }
        if (ufrag != null) {
            mediaStream.setUsername(ufrag.getUfrag());
        }
        if (password != null) {
            mediaStream.setPassword(password.getPassword());
        }
        return mediaStream;
    }

    /**
     * Creates media streams from the information in the specified SDP media descriptions.
     *
     * @param mediaDescriptions The SDP media descriptions to extract information from.
     * @param message The SDP message that contains the specified media descriptions.
     * @param serverAddresses The servers that will be used to establish a path.
     * @return The media streams.
     * @throws Exception This method may throw an exception if something goes wrong.
     */
    public static ICEMediaStream[] fromSDPMediaDescriptions(SDPMediaDescription[] mediaDescriptions, SDPMessage message, TransportAddress[] serverAddresses) throws Exception {
        // Each stream's index is its position in the array, starting at 0, and the first section
        // that fails aborts the whole call.
        int i = 0;
        ArrayList<ICEMediaStream> mediaStreams = new ArrayList<ICEMediaStream>();
        for (SDPMediaDescription mediaDescription : mediaDescriptions) {
            mediaStreams.add(ICEMediaStream.fromSDPMediaDescription(mediaDescription, message, serverAddresses, i++));
        }
        return mediaStreams.toArray(new ICEMediaStream[0]);
    }

    private boolean isRedundant(ICECandidate candidate, ICEComponent component) {
        // A linear scan over the component's candidates; only equal redundancy keys, compared with
        // Objects.equals, count as redundant.
        for (ICECandidate finalCandidate : component.getCandidates()) {
            if (Objects.equals(finalCandidate.getRedundancyKey(), candidate.getRedundancyKey())) {
                return true;
            }
        }
        return false;
    }

    private ICEUdpHostCandidate[] gatherHostCandidates(ICELocalAddress localAddress) throws Exception {
        // Picks random even ports between _portMin and _portMax until one binds, plus the next odd
        // port for RTCP when the stream has two components. Example: _portMin 10000 and _portMax
        // 10010 give halves 5000 to 5005, so six even ports from 10000 to 10010. Once six
        // different ports have failed to bind, "All ports are in use." is thrown.
        ArrayList<ICEUdpHostCandidate> hostCandidates = new ArrayList<ICEUdpHostCandidate>();

        // Bind sockets to new ports until available.
        boolean addressInUse = true;
        int port = 0;
        ArrayList<String> usedPorts = new ArrayList<String>();
        AddressType addressType = LocalNetwork.getAddressType(localAddress.getIPAddress());
        boolean ipv6 = (addressType == AddressType.IPv6);
        while (addressInUse) {
            port = LockedRandomizer.next(_portMin / 2, (_portMax / 2) + 1) * 2;
            // Ports already seen to fail are not bound again, but the exit check still runs on
            // that pass.
            if (usedPorts.contains(IntegerExtensions.toString(port)) == false) {
                // Create and bind a new socket.
                UdpSocket socket = null;
                VirtualUdpSocket virtualSocket = null;
                Holder<UdpSocket> socketHolder = new Holder<UdpSocket>(socket);
                Holder<VirtualUdpSocket> virtualSocketHolder = new Holder<VirtualUdpSocket>(virtualSocket);
                BooleanHolder addressInUseHolder = new BooleanHolder(addressInUse);
                createSocket(ipv6, localAddress.getIPAddress(), port, socketHolder, virtualSocketHolder, addressInUseHolder);
                socket = socketHolder.getValue();
                virtualSocket = virtualSocketHolder.getValue();
                addressInUse = addressInUseHolder.getValue();

                // Make sure that nothing has stopped us from utilizing the port.
                if (addressInUse) {
                    // Only a failure of the first port is recorded here.
                    usedPorts.add(IntegerExtensions.toString(port));
                }
                else {
                    StreamProtocol protocol = getProtocol();
                    if (getMultiplexRtpRtcp() == false && protocol != StreamProtocol.Sctp) {
                        // Create another port for RTCP.
                        UdpSocket rtcpSocket = null;
                        VirtualUdpSocket rtcpVirtualSocket = null;
                        Holder<UdpSocket> rtcpSocketHolder = new Holder<UdpSocket>(rtcpSocket);
                        Holder<VirtualUdpSocket> rtcpVirtualSocketHolder = new Holder<VirtualUdpSocket>(rtcpVirtualSocket);
                        BooleanHolder rtcpAddressInUseHolder = new BooleanHolder(addressInUse);
                        // The RTCP socket must sit on port + 1 of the same address. If it cannot
                        // bind, the RTP socket just bound is closed and the loop tries another
                        // even port.
                        createSocket(ipv6, localAddress.getIPAddress(), port + 1, rtcpSocketHolder, rtcpVirtualSocketHolder, rtcpAddressInUseHolder);
                        rtcpSocket = rtcpSocketHolder.getValue();
                        rtcpVirtualSocket = rtcpVirtualSocketHolder.getValue();
                        addressInUse = rtcpAddressInUseHolder.getValue();
                        if (addressInUse) {
                            if (socket != null) {
                                socket.close();
                            }
                            if (virtualSocket != null) {
                                virtualSocket.close();
                            }
                        }
                        else {
                            // Component 1 takes the even port and component 2 the odd one, and
                            // both carry the adapter's speed and mask.
                            hostCandidates.add(new ICEUdpHostCandidate(socket, virtualSocket, getComponents()[0].getId(), getComponents()[0].getSdpMediaType(), getComponents()[0].getMediaStreamIndex(), localAddress.getAdapterSpeed(), localAddress.getMask(), getProtocol()));
                            hostCandidates.add(new ICEUdpHostCandidate(rtcpSocket, rtcpVirtualSocket, getComponents()[1].getId(), getComponents()[1].getSdpMediaType(), getComponents()[1].getMediaStreamIndex(), localAddress.getAdapterSpeed(), localAddress.getMask(), getProtocol()));
                        }
                    }
                    else {
                        // Muxed and SCTP streams need a single socket, which goes to component 1.
                        hostCandidates.add(new ICEUdpHostCandidate(socket, virtualSocket, getComponents()[0].getId(), getComponents()[0].getSdpMediaType(), getComponents()[0].getMediaStreamIndex(), localAddress.getAdapterSpeed(), localAddress.getMask(), getProtocol()));
                    }
                }
            }
            // Stop trying for address once all ports are used.
            if (ArrayListExtensions.getCount(usedPorts) >= (_portMax / 2) - (_portMin / 2) + 1) {
                throw new Exception("All ports are in use.");
            }
        }

        return hostCandidates.toArray(new ICEUdpHostCandidate[0]);
    }

    private ICEMediaFormat getMediaFormatFromPayloadType(byte payloadType) {
        // The first match wins. Null is returned when no format has this payload type, and
        // processRTPPacket then drops the packet.
        for (ICEMediaFormat mediaFormat : getMediaFormats()) {
            if (mediaFormat.getRtpPayloadType() == payloadType) {
                return mediaFormat;
            }
        }
        return null;
    }

    private long getReceivedPacketIndex(int sequenceNumber) {
        // Extends a 16-bit sequence number to 65536 times a rollover count plus the number, with a
        // half-range window of 32768 around the highest number seen. Example: highest 65500, count
        // 0, next number 10; since 65500 - 32768 > 10, the count becomes 1, 10 becomes the
        // highest, and the index is 65536 + 10 = 65546. The very first packet just returns its own
        // number.
        if (_receivedHighestSequenceNumber == -1) {
            _receivedHighestSequenceNumber = sequenceNumber;
            return sequenceNumber;
        }
        long rolloverCounter;
        if (_receivedHighestSequenceNumber < 32768) {
            // Example for this branch: highest 10, count 1, a late packet numbered 65520; 65520 -
            // 10 > 32768, so it is indexed with count 0 as 65520, and the highest number and count
            // are left unchanged.
            if (sequenceNumber - _receivedHighestSequenceNumber > 32768) {
                // Packet from before the last rollover.
                rolloverCounter = (_receivedROC - 1) % 4294967296L;
            }
            else {
                rolloverCounter = _receivedROC;
                _receivedHighestSequenceNumber = MathAssistant.max(_receivedHighestSequenceNumber, sequenceNumber);
            }
        }
        else if (_receivedHighestSequenceNumber - 32768 > sequenceNumber) {
            // Sequence number rolled over.
            rolloverCounter = (_receivedROC + 1) % 4294967296L;
            _receivedHighestSequenceNumber = sequenceNumber;
            _receivedROC = rolloverCounter;
        }
        else {
            rolloverCounter = _receivedROC;
            _receivedHighestSequenceNumber = MathAssistant.max(_receivedHighestSequenceNumber, sequenceNumber);
        }
        return 65536L * rolloverCounter + sequenceNumber;
    }

    private RTCPReportPacket getReport() {
        // A ReceiveOnly stream sends receiver reports and every other direction sends sender
        // reports. One empty report block is attached once any RTP packet has been accepted, and
        // validateReportPacket fills it in when the report is sent.
        RTCPReportPacket reportPacket = null;
        if (getDirection() == Direction.ReceiveOnly) {
            Log.debug("Generating RTCP receiver report.");
            reportPacket = new RTCPRrPacket();
        }
        else {
            Log.debug("Generating RTCP sender report.");
            reportPacket = new RTCPSrPacket();
        }
        if (_maxReceivedPacketIndex > -1) {
            reportPacket.setReportBlocks(new RTCPReportBlock[] { new RTCPReportBlock() });
        }
        return reportPacket;
    }

    private ICEComponent getRtcpComponent() {
        // With one component (muxed or SCTP), RTCP shares component 1; otherwise it uses component
        // 2.
        return ArrayExtensions.getLength(getComponents()) == 1 ? getComponents()[0] : getComponents()[1];
    }

    private ICEComponent getRtpComponent() {
        return getComponents()[0];
    }

    private ICEComponent getSctpComponent() {
        return getComponents()[0];
    }

    private RTCPSdesPacket getSdes() {
        // One chunk with one CNAME item. validateSdesPacket sets the SSRC and text again when
        // sendRTCP sends the packet.
        RTCPSdesPacket sdesPacket = new RTCPSdesPacket();
        RTCPSourceDescriptionChunk[] chunks = new RTCPSourceDescriptionChunk[1];
        RTCPSourceDescriptionChunk chunk = new RTCPSourceDescriptionChunk();
        chunk.setSynchronizationSource(getSynchronizationSource());
        RTCPSourceDescriptionItem[] items = new RTCPSourceDescriptionItem[1];
        RTCPSourceDescriptionItem item = new RTCPSourceDescriptionItem();
        item.setType(_sdesCnameType);
        item.setText(getCname());
        items[0] = item;
        chunk.setSourceDescriptionItems(items);
        chunks[0] = chunk;
        sdesPacket.setSourceDescriptionChunks(chunks);
        return sdesPacket;
    }

    void processDeadComponent() {
        // These forwarders call the handler without a null check. When they are reached through
        // the wrappers from setComponentCallbacks, any exception, including one from an unset
        // handler, is swallowed there.
        getOnDeadStream().invoke(this);
    }
    private void processDTLSEncryptionMode(EncryptionMode encryptionMode) {
        // Appends the mode a component reports from DTLS, so getEncryptionModes also lists
        // DTLS-negotiated modes; the same mode can then appear twice.
        __encryptionModes.add(encryptionMode);
    }
    private void processDTLSFinished() {
        getOnDTLSFinished().invoke();
    }
    void processRelayFailure() {
        getOnRelayFailure().invoke(this);
    }
    private void processRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress) {
        // Each packet is first inspected for side effects, then the whole array goes to the
        // handler once, whatever it contains.
        for (RTCPPacket packet : packets) {
            if (packet instanceof RTCPByePacket) {
                RTCPByePacket byePacket = (RTCPByePacket)packet;
                Log.debug("Received RTCP goodbye.");
                // A BYE without a reason still closes the stream, using a fixed message.
                raisePeerClose(byePacket.getReasonForLeaving() != null ? byePacket.getReasonForLeaving() : "Received RTCP goodbye.");
            }
            else if (packet instanceof RTCPSrPacket) {
                RTCPSrPacket srPacket = (RTCPSrPacket)packet;
                Log.debug("Received RTCP sender report.");
                // The sender report's NTP timestamp and its local arrival time are saved together,
                // so the next outgoing report block can echo the timestamp and measure the delay
                // since it arrived.
                synchronized (_receiveRTCPLock) {
                    _lastSenderReportNTPTimestamp = srPacket.getNTPTimestamp();
                    _lastSenderReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                }
            }
            else if (packet instanceof RTCPRrPacket) {
                Log.debug("Received RTCP receiver report.");
            }
            else if (packet instanceof RTCPAppPacket) {
                Log.debug("Received RTCP application-specific message.");
            }
            else if (packet instanceof RTCPSdesPacket) {
                Log.debug("Received RTCP source description.");
            }
            else if (packet instanceof RTCPAfbPacket) {
                Log.debug("Received RTCP application feedback.");
            }
            else if (packet instanceof RTCPPliPacket) {
                Log.debug("Received RTCP picture loss indication.");
            }
            else if (packet instanceof RTCPSliPacket) {
                Log.debug("Received RTCP slice loss indication.");
            }
            else if (packet instanceof RTCPRpsiPacket) {
                Log.debug("Received RTCP reference picture selection indication.");
            }
            else if (packet instanceof RTCPGenericNackPacket) {
                Log.debug("Received RTCP generic NACK.");
            }
        }
        getOnRTCPPackets().invoke(packets, localCandidate, remoteAddress, this);
    }

    /**
     * Raises the RTPPacket event.
     *
     * @param packet The RTP packet to process.
     * @param localCandidate The local candidate.
     * @param remoteAddress The remote address.
     * @throws Exception This method may throw an Exception.
     */
    public void processRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception {
        // The index is computed before the format lookup, so even packets dropped for an unknown
        // payload type advance the rollover state.
        long index = getReceivedPacketIndex(packet.getSequenceNumber());
        ICEMediaFormat mediaFormat = getMediaFormatFromPayloadType(packet.getPayloadType());
        // Packets whose payload type matches no format are dropped: no statistics, no event and no
        // report check.
        if (mediaFormat != null) {
            synchronized (_receiveRTPLock) {
                long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                // The first accepted packet fixes the remote SSRC and the baselines, and its
                // format's clock rate sets cycles per tick; for example 90000 Hz / 10,000,000 =
                // 0.009. Later packets from another SSRC are counted into the same statistics.
                if (_remoteSynchronizationSource == -1) {
                    _remoteSynchronizationSource = packet.getSynchronizationSource();
                    _minReceivedRTPTimestamp = packet.getTimestamp();
                    _minReceivedTicks = ticks;
                    _minReceivedPacketIndex = index;
                    _maxReceivedPacketIndex = index;
                    _receiveRTPCyclesPerTick = mediaFormat.getClockRate() / 1E7D;
                }
                _minReceivedRTPTimestamp = MathAssistant.min(packet.getTimestamp(), _minReceivedRTPTimestamp);
                _minReceivedTicks = MathAssistant.min(ticks, _minReceivedTicks);
                _minReceivedPacketIndex = MathAssistant.min(index, _minReceivedPacketIndex);
                _maxReceivedPacketIndex = MathAssistant.max(index, _maxReceivedPacketIndex);

                _receivedPacketCount++;

                // Interarrival jitter estimate.
                long expectedTimestamp = (long) ((ticks - _minReceivedTicks) * _receiveRTPCyclesPerTick) + _minReceivedRTPTimestamp;
                long expectedDiff = expectedTimestamp - packet.getTimestamp();
                long diffChange = expectedDiff - _lastReceiveTransit;
                _lastReceiveTransit = expectedDiff;
                if (diffChange < 0) {
                    diffChange = -diffChange;
                }
                _receiveJitter += (diffChange - _receiveJitter) / 16.0;
            }
            // The handler runs outside the receive lock. The report check follows, so reports are
            // paced by incoming traffic as well as outgoing.
            getOnRTPPacket().invoke(packet, localCandidate, remoteAddress, mediaFormat, this);
            sendReportIfNeeded();
        }
    }
    private void processSCTPFinished() {
        getOnSCTPFinished().invoke();
    }
    private void processSCTPMessage(SCTPMessage sctpMessage, int channelIndex) {
        getOnSCTPMessage().invoke(sctpMessage, channelIndex, this);
    }
    private void processSTUNMessage(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception {
        // A connectivity check is answered only when its username equals
        // localUsername:peerUsername and its integrity is valid under the short-term key made from
        // the local password; any other request is dropped, with at most a debug log. Example:
        // local ufrag abcd and peer ufrag wxyz require the username abcd:wxyz.
        STUNUsernameAttribute usernameAttribute = request.getUsername();
        if (usernameAttribute == null) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Ignoring request from {0}. Username required.", new String[] { remoteAddress.toString(), getPeerUsername() });
            }
            return;
        }

        if (Objects.equals(usernameAttribute.getValue(), StringExtensions.format("{0}:{1}", getUsername(), getPeerUsername())) == false) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Ignoring request from {0}. Username validation failed.", new String[] { remoteAddress.toString(), getPeerUsername() });
            }
            return;
        }

        STUNMessageIntegrityAttribute messageIntegrityAttribute = request.getMessageIntegrity();
        if (messageIntegrityAttribute.isValid(STUN.createShortTermKey(getPassword())) == false) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Ignoring request from {0}. Message integrity check failed.", new String[] { remoteAddress.toString() });
            }
            return;
        }

        // Send response.
        STUNBindingResponse response = new STUNBindingResponse(request.getTransactionId(), true);
        // The success response reflects the requester's address as an XOR-mapped address under the
        // same transaction id. It is signed with the same short-term key and ends with a
        // fingerprint.
        response.setXorMappedAddress(new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), request.getTransactionId()));
        response.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(getPassword())));
        response.setFingerprint(new STUNFingerprintAttribute());
        TransportAddress serverRelay = null;
        // A check that arrived on a relayed candidate is answered through the TURN server that
        // relayed it.
        if (localCandidate instanceof ICEUdpRelayedCandidate || localCandidate instanceof ICETcpRelayedCandidate) {
            serverRelay = localCandidate.getServerAddress();
        }

        ICESendResponseArgs args = new ICESendResponseArgs(response, remoteAddress);
        args.setTurnRelay(serverRelay);
        localCandidate.getMessageBroker().sendResponse(args);
        // The handler sees the request only after the response has been sent.
        getOnSTUNMessage().invoke(request, localCandidate, remoteAddress);
    }
    private void raiseLocalCandidate(ICECandidate iceCandidate) {
        getOnLocalCandidate().invoke(iceCandidate);
    }
    private void raisePeerClose(String message) {
        getOnPeerClose().invoke(message);
    }
    private void raiseServerAllocateComplete(ICEServerAllocateArgs serverAllocateArgs) {
        // These raise helpers copy the request's server, host candidate, credentials and dynamic
        // properties into fresh event args, and do nothing when the matching callback is unset.
        if (serverAllocateArgs.getOnComplete() != null) {
            ICEServerAllocateCompleteArgs etp = new ICEServerAllocateCompleteArgs();
            etp.setServerAddress(serverAllocateArgs.getServerAddress());
            etp.setHostCandidate(serverAllocateArgs.getHostCandidate());
            etp.setUsername(serverAllocateArgs.getUsername());
            etp.setRealm(serverAllocateArgs.getRealm());
            etp.setPassword(serverAllocateArgs.getPassword());
            etp.setDynamicProperties(serverAllocateArgs.getDynamicProperties());
            etp.setMediaStream(this);
            serverAllocateArgs.getOnComplete().invoke(etp);
        }
    }
    private void raiseServerAllocateFailure(ICEServerAllocateArgs serverAllocateArgs, Exception ex) {
        if (serverAllocateArgs.getOnFailure() != null) {
            ICEServerAllocateFailureArgs etp = new ICEServerAllocateFailureArgs();
            etp.setServerAddress(serverAllocateArgs.getServerAddress());
            etp.setHostCandidate(serverAllocateArgs.getHostCandidate());
            etp.setUsername(serverAllocateArgs.getUsername());
            etp.setRealm(serverAllocateArgs.getRealm());
            etp.setPassword(serverAllocateArgs.getPassword());
            etp.setDynamicProperties(serverAllocateArgs.getDynamicProperties());
            etp.setMediaStream(this);
            etp.setException(ex);
            serverAllocateArgs.getOnFailure().invoke(etp);
        }
    }
    private void raiseServerAllocateSuccess(ICEServerAllocateArgs serverAllocateArgs, ICEUdpServerReflexiveCandidate serverReflexiveCandidate, ICEUdpRelayedCandidate relayedCandidate) {
        if (serverAllocateArgs.getOnSuccess() != null) {
            ICEServerAllocateSuccessArgs etp = new ICEServerAllocateSuccessArgs();
            etp.setServerAddress(serverAllocateArgs.getServerAddress());
            etp.setHostCandidate(serverAllocateArgs.getHostCandidate());
            etp.setUsername(serverAllocateArgs.getUsername());
            etp.setRealm(serverAllocateArgs.getRealm());
            etp.setPassword(serverAllocateArgs.getPassword());
            etp.setDynamicProperties(serverAllocateArgs.getDynamicProperties());
            etp.setMediaStream(this);
            etp.setServerReflexiveCandidate(serverReflexiveCandidate);
            etp.setRelayedCandidate(relayedCandidate);
            serverAllocateArgs.getOnSuccess().invoke(etp);
        }
    }
    private void raiseServerBindComplete(ICEServerBindArgs serverBindArgs) {
        if (serverBindArgs.getOnComplete() != null) {
            ICEServerBindCompleteArgs cleanerInfo = new ICEServerBindCompleteArgs();
            cleanerInfo.setServerAddress(serverBindArgs.getServerAddress());
            cleanerInfo.setHostCandidate(serverBindArgs.getHostCandidate());
            cleanerInfo.setDynamicProperties(serverBindArgs.getDynamicProperties());
            cleanerInfo.setMediaStream(this);
            serverBindArgs.getOnComplete().invoke(cleanerInfo);
        }
    }
    private void raiseServerBindFailure(ICEServerBindArgs serverBindArgs, Exception ex) {
        if (serverBindArgs.getOnFailure() != null) {
            ICEServerBindFailureArgs etp = new ICEServerBindFailureArgs();
            etp.setServerAddress(serverBindArgs.getServerAddress());
            etp.setHostCandidate(serverBindArgs.getHostCandidate());
            etp.setDynamicProperties(serverBindArgs.getDynamicProperties());
            etp.setMediaStream(this);
            etp.setException(ex);
            serverBindArgs.getOnFailure().invoke(etp);
        }
    }
    private void raiseServerBindSuccess(ICEServerBindArgs serverBindArgs, ICEUdpServerReflexiveCandidate serverReflexiveCandidate) {
        if (serverBindArgs.getOnSuccess() != null) {
            ICEServerBindSuccessArgs etp = new ICEServerBindSuccessArgs();
            etp.setServerAddress(serverBindArgs.getServerAddress());
            etp.setHostCandidate(serverBindArgs.getHostCandidate());
            etp.setDynamicProperties(serverBindArgs.getDynamicProperties());
            etp.setMediaStream(this);
            etp.setServerReflexiveCandidate(serverReflexiveCandidate);
            serverBindArgs.getOnSuccess().invoke(etp);
        }
    }
    void removeEncryptionMode(EncryptionMode encryptionMode) {
        // Removes one occurrence of the mode, then every crypto attribute whose suite maps to that
        // mode. Looping over the array copy from getCryptoAttributes keeps the removals from
        // disturbing the loop.
        __encryptionModes.remove(encryptionMode);
        for (SDPCryptoAttribute attribute : getCryptoAttributes()) {
            if (encryptionMode == SDPCryptoSuite.getEncryptionMode(attribute.getCryptoSuite())) {
                __cryptoAttributes.remove(attribute);
            }
        }
    }

    /**
     * Removes a media format from this stream.
     *
     * @param format The media format to remove.
     * @return Indicates whether or not the operation was successful.
     */
    public boolean removeMediaFormat(ICEMediaFormat format) {
        // Uses ArrayList.remove, so only the first equal format goes, and false means none was
        // held.
        return __mediaFormats.remove(format);
    }

    private void sendBye(String reason) throws Exception {
        // The report comes first, so sendRTCP keeps it and inserts SDES between it and the BYE.
        // Failures are only logged, so closing goes on.
        try {
            ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();
            packets.add(getReport());
            RTCPByePacket byePacket = new RTCPByePacket(new long[] { getSynchronizationSource() });
            byePacket.setReasonForLeaving(reason);
            packets.add(byePacket);
            sendRTCP(packets.toArray(new RTCPPacket[0]));
        }
        catch (Exception ex) {
            Log.debug("Could not send RTCP goodbye.", ex);
        }
    }

    private void sendReport() throws Exception {
        // Does nothing when automatic reports are disabled. Failures are logged, not thrown, so
        // the send or receive that triggered the report is not interrupted.
        try {
            if (getDisableAutomaticReports() == false) {
                sendRTCP(new RTCPPacket[] { getReport() });
            }
        }
        catch (Exception ex) {
            Log.debug("Could not send RTCP report.", ex);
        }
    }
    private void sendReportIfNeeded() throws Exception {
        // The first call only records the time, so no report follows the first packet. Afterwards
        // the unlocked comparison filters most calls, and repeating it under the lock lets only
        // one of several concurrent threads claim the interval and send. Example: last report at
        // tick 0 and a call at tick 12,000,000, which exceeds 10,000,000, so a report goes out and
        // 12,000,000 becomes the new mark.
        if (_lastReportSent == -1) {
            _lastReportSent = DateExtensions.getTicks(DateExtensions.getUtcNow());
        }
        else {
            long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());
            if (ticks - _lastReportSent > _reportIntervalInTicks) {
                boolean update = false;
                synchronized (_lastReportLock) {
                    if (ticks - _lastReportSent > _reportIntervalInTicks) {
                        update = true;
                        _lastReportSent = ticks;
                    }
                }
                if (update) {
                    sendReport();
                }
            }
        }
    }

    /**
     * Sends one or more RTCP packets to peer.
     *
     * @param packets The packets to send to peer.
     * @return The number of bytes sent, or -1 if the data was not sent.
     * @throws Exception This method may throw an exception if something goes wrong.
     */
    public int sendRTCP(RTCPPacket[] packets) throws Exception {
        // Builds a compound packet: a report first unless the caller already put a sender or
        // receiver report there, then an SDES second unless one is already there, then the
        // caller's packets. Example: {PLI} becomes {SR, SDES, PLI}, and an empty array sends
        // nothing and returns -1.
        if (ArrayExtensions.getLength(packets) > 0) {
            if (ArrayExtensions.getLength(packets) < 1 || (packets[0] instanceof RTCPSrPacket == false && packets[0] instanceof RTCPRrPacket == false)) {
                RTCPReportPacket reportPacket = getReport();
                if (reportPacket != null) {
                    ArrayList<RTCPPacket> tempPackets = new ArrayList<RTCPPacket>();
                    for (RTCPPacket packet : packets) {
                        tempPackets.add(packet);
                    }
                    ArrayListExtensions.insert(tempPackets, 0, (RTCPPacket)reportPacket);
                    packets = tempPackets.toArray(new RTCPPacket[0]);
                }
            }
            if (ArrayExtensions.getLength(packets) < 2 || packets[1] instanceof RTCPSdesPacket == false) {
                RTCPSdesPacket sdesPacket = getSdes();
                if (sdesPacket != null) {
                    ArrayList<RTCPPacket> tempPackets = new ArrayList<RTCPPacket>();
                    for (RTCPPacket packet : packets) {
                        tempPackets.add(packet);
                    }
                    ArrayListExtensions.insert(tempPackets, 1, sdesPacket);
                    packets = tempPackets.toArray(new RTCPPacket[0]);
                }
            }

            // Each packet is stamped with the local identifiers and, where relevant, the remote
            // SSRC and report statistics. Report fields the caller already set are kept where the
            // validate method checks for them.
            for (RTCPPacket packet : packets) {
                // Fill in the local stream details.
                if (packet instanceof RTCPSrPacket) {
                    validateSrPacket((RTCPSrPacket)packet);
                }
                else if (packet instanceof RTCPRrPacket) {
                    validateRrPacket((RTCPRrPacket)packet);
                }
                else if (packet instanceof RTCPSdesPacket) {
                    validateSdesPacket((RTCPSdesPacket)packet);
                }
                else if (packet instanceof RTCPFeedbackPacket) {
                    validateFeedbackPacket((RTCPFeedbackPacket)packet);
                }
                else if (packet instanceof RTCPByePacket) {
                    validateByePacket((RTCPByePacket)packet);
                }
                else if (packet instanceof RTCPAppPacket) {
                    validateAppPacket((RTCPAppPacket)packet);
                }
            }

            // Without an encryptor on the RTCP component nothing is sent and -1 is returned. A
            // sendRaw result of -1 is turned into an exception.
            if (getRtcpComponent().getEncryptor() != null) {
                byte[] data = getRtcpComponent().getEncryptor().encryptRTCP(packets);
                int sentCount = getRtcpComponent().sendRaw(data);
                if (sentCount == -1) {
                    throw new Exception("Socket closed.");
                }
                if (sentCount > 0) {
                    //
                    // Adjust sent count to ignore encryption information.
                    //
                    for (int i = 0; i < ArrayExtensions.getLength(packets); i++) {
                        // Each packet in the compound removes 8 bytes, plus 14 more when the mode
                        // is not Null. Example: 3 packets sent as 200 bytes under Default report
                        // 200 - 3 × 22 = 134.
                        sentCount = sentCount - 8;
                        EncryptionMode mode = getRtcpComponent().getEncryptor().getEncryptionMode();
                        if (mode != EncryptionMode.Null) {
                            sentCount = sentCount - 4 - 10; // index, HMAC-SHA1.
                        }
                    }
                }
                return sentCount;
            }
        }
        return -1;
    }
    /**
     * Sends one RTPPacket to peer.
     *
     * @param packet The packet to send to peer.
     * @return The number of bytes sent to peer, or -1 if the data was not sent.
     * @throws Exception This method may throw an exception if something goes wrong.
     */
    public int sendRTP(RTPPacket packet) throws Exception {
        // Nothing is sent before the RTP component has an encryptor; -1 is returned instead.
        if (getRtpComponent().getEncryptor() != null) {
            // A negative sequence number means the caller left it unset, so the stream's counter
            // is used and advanced, wrapping 65535 to 0. A zero SSRC is likewise replaced with the
            // local one.
            if (packet.getSequenceNumber() < 0) {
                packet.setSequenceNumber(_sendSequenceNumber);
                _sendSequenceNumber++;
                if (_sendSequenceNumber == 65536) {
                    _sendSequenceNumber = 0;
                }
            }
            if (packet.getSynchronizationSource() == 0) {
                packet.setSynchronizationSource(getSynchronizationSource());
            }
            // The first send fixes the RTP timestamp and wall-clock pair from which sender reports
            // extrapolate. Its payload type must match a format, because the clock rate is read
            // from that format.
            if (_firstSendRTPTimestamp == -1) {
                ICEMediaFormat mediaFormat = getMediaFormatFromPayloadType(packet.getPayloadType());
                _firstSendRTPTimestamp = packet.getTimestamp();
                _firstSendTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                _sendRTPCyclesPerTick = mediaFormat.getClockRate() / 1E7D;
            }

            // Octet counts use only the payload length, read before encryption.
            long payloadBytes = ArrayExtensions.getLength(packet.getPayload());
            byte[] data = getRtpComponent().getEncryptor().encryptRTP(packet);
            int sentCount = getRtpComponent().sendRaw(data);
            if (sentCount == -1) {
                throw new Exception("Socket closed.");
            }
            if (sentCount > 0) {
                //
                // Adjust sent count to ignore encryption information.
                //
                sentCount = sentCount - 12;
                // The 12 bytes just removed are the RTP fixed header. The mode then decides the
                // tag removed: 10 bytes for Default and NullStrong, 4 for Aes128Weak and NullWeak,
                // none for Null. Example: a Default packet sent as 172 bytes reports 150.
                EncryptionMode mode = getRtpComponent().getEncryptor().getEncryptionMode();
                if (mode == EncryptionMode.Default || mode == EncryptionMode.NullStrong) {
                    sentCount = sentCount - 10; // HMAC-SHA1.
                }
                else if (mode == EncryptionMode.Aes128Weak || mode == EncryptionMode.NullWeak) {
                    sentCount = sentCount - 4; // HMAC-SHA1.
                }
            }

            synchronized (_sentCountsLock) {
                // Counters wrap at 2^32 to match the 32-bit sender report fields: 4294967295 plus
                // one packet becomes 0.
                long sentPackets = _sentPacketCount + 1;
                if (sentPackets >= 4294967296L) {
                    sentPackets = sentPackets - 4294967296L;
                }
                _sentPacketCount = sentPackets;

                long sentOctets = _sentOctetCount + payloadBytes;
                if (sentOctets >= 4294967296L) {
                    sentOctets = sentOctets - 4294967296L;
                }
                _sentOctetCount = sentOctets;
            }
            // Sending also paces reports, so a send-only stream still emits sender reports.
            sendReportIfNeeded();
            return sentCount;
        }
        return -1;
    }
    public void sendSCTP(SendSCTPArgs sendArgs) throws Exception {
        // SCTP always uses component 1.
        getSctpComponent().sendSCTP(sendArgs);
    }

    private void serverAllocate(ICEServerAllocateArgs serverAllocateArgs, int attempt, String nonce, String realm) throws Exception {
        // Attempt, nonce and realm carry over from one retry to the next; a new server starts over
        // from serverAllocate(args).
        if (StringExtensions.isNullOrEmpty(serverAllocateArgs.getUsername()) &&
            StringExtensions.isNullOrEmpty(serverAllocateArgs.getPassword())) {
            // No credentials were provided, so no allocation is being requested.
            serverAllocateNext(serverAllocateArgs);
        }
        else {
            STUNAllocateRequest allocationRequest = new STUNAllocateRequest();
            // The request asks for a UDP relay and includes an even-port attribute set to false.
            allocationRequest.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));
            allocationRequest.setEvenPort(new STUNEvenPortAttribute(false));
            allocationRequest.setUsername(new STUNUsernameAttribute(serverAllocateArgs.getUsername()));

            boolean realmSet = false;
            if (StringExtensions.isNullOrEmpty(realm) == false) {
                realmSet = true;
                allocationRequest.setRealm(new STUNRealmAttribute(realm));
            }
            boolean nonceSet = false;
            if (StringExtensions.isNullOrEmpty(nonce) == false) {
                nonceSet = true;
                allocationRequest.setNonce(new STUNNonceAttribute(nonce));
            }

            // Integrity with the long-term key from username, realm and password is added only
            // when both realm and nonce are known. A first attempt without them goes unsigned, and
            // a challenge response can supply them for the retry.
            if (realmSet && nonceSet) {
                allocationRequest.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(serverAllocateArgs.getUsername(), realm, serverAllocateArgs.getPassword())));
            }

            ICESendRequestArgs args = new ICESendRequestArgs(allocationRequest, serverAllocateArgs.getServerAddress());
            args.setAttempt(attempt);
            // Each server gets seven attempts, counted through the attempt number that the failure
            // callback receives back.
            args.setMaxAttempts(7);
            final ICEMediaStream self = this;
            args.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() {
                public void invoke(ICESendRequestSuccessArgs e) {
                    try {
                        self.serverAllocateSuccess(e);
                    } catch (Exception ignore) {}
                }
            });
            final ICEMediaStream self2 = this;
            args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
                public void invoke(ICESendRequestFailureArgs e) {
                    try {
                        self2.serverAllocateFailure(e);
                    } catch (Exception ignore) {}
                }
            });
            args.setDynamicValue(_serverAllocateArgsKey, serverAllocateArgs);
            // Requests go over the TCP host candidate's connection when one is attached, otherwise
            // from the UDP host candidate's socket.
            ICEMessageBroker broker = (serverAllocateArgs.getTcpHostCandidate() == null) ? serverAllocateArgs.getHostCandidate().getMessageBroker() : serverAllocateArgs.getTcpHostCandidate().getMessageBroker();
            broker.sendRequest(args);
        }
    }
    private void serverAllocate(ICEServerAllocateArgs serverAllocateArgs) throws Exception {
        // Each server starts at attempt 0 with no nonce and the realm configured for it. Nothing
        // starts once the stream is completed.
        if (getCompleted() == false) {
            serverAllocate(serverAllocateArgs, 0, null, serverAllocateArgs.getRealm());
        }
    }
    private void serverAllocateFailure(ICESendRequestFailureArgs e) throws Exception {
        ICEServerAllocateArgs serverAllocateArgs = (ICEServerAllocateArgs)e.getDynamicValue(_serverAllocateArgsKey);
        e.unsetDynamicValue(_serverAllocateArgsKey);

        // Failures after completion are ignored. Otherwise, exhausted attempts move to the next
        // server; an allocation mismatch on a single-component stream re-gathers a host candidate
        // and also moves on; stale nonce, try-alternate, server error and unauthorized retry the
        // same server; anything else moves on. Failure and complete are raised only when there is
        // no next server.
        if (getCompleted() == false) {
            if (e.getAttempt() >= e.getMaxAttempts()) {
                String message = StringExtensions.format("TURN allocate request to {0} from {1} for {2} stream failed after several attempts. {3}", serverAllocateArgs.getServerAddress().toString(), serverAllocateArgs.getHostCandidate().getIPAddress(), getSdpMediaType(), e.getException().getMessage());
                Log.debug(message);

                if (serverAllocateNext(serverAllocateArgs) == false) {
                    raiseServerAllocateFailure(serverAllocateArgs, new Exception(message, e.getException()));
                    raiseServerAllocateComplete(serverAllocateArgs);
                }
            } else {
                String nonce = null;
                STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();
                if (nonceAttribute != null) {
                    nonce = nonceAttribute.getValue();
                }
                String realm = null;
                STUNRealmAttribute realmAttribute = e.getRequest().getRealm();
                if (realmAttribute != null) {
                    realm = realmAttribute.getValue();
                }

                boolean staleNonce = (e.getException() instanceof STUNStaleNonceException);
                boolean tryAlternate = (e.getException() instanceof STUNTryAlternateException);
                boolean serverError = (e.getException() instanceof STUNServerErrorException);
                boolean unauthorized = (e.getException() instanceof STUNUnauthorizedException);

                StreamProtocol protocol = getProtocol();
                boolean isSctp = (protocol == StreamProtocol.Sctp);
                boolean setupStunBindings = (getMultiplexRtpRtcp() || isSctp);
                // An allocation mismatch is handled here only for muxed or SCTP streams, which
                // have one component and so can replace their host candidate alone. On a
                // two-component stream it falls to the final branch.
                if ((e.getException() instanceof STUNAllocationMismatchException) && setupStunBindings) {
                    // Allocations failed, so create a new host candidate.
                    ICEUdpHostCandidate oldHostCandidate = serverAllocateArgs.getHostCandidate();
                    ICELocalAddress localAddress = new ICELocalAddress(oldHostCandidate.getIPAddress(), oldHostCandidate.getMask(), oldHostCandidate.getAdapterSpeed());
                    ICEUdpHostCandidate[] hostCandidates = gatherHostCandidates(localAddress);

                    String message = StringExtensions.format("TURN allocate request to {0} from {1} for {2} stream failed: allocation mismatch detected.", serverAllocateArgs.getServerAddress().toString(), serverAllocateArgs.getHostCandidate().getIPAddress(), getSdpMediaType());

                    // A new host candidate on the same address is started only when gathering gave
                    // exactly one. It keeps the old local preference, so its priority matches the
                    // candidate it replaces.
                    if (ArrayExtensions.getLength(hostCandidates) != 1) {
                        Log.debug(message);
                    }
                    else {
                        Log.debugFormat("{0} Trying again with a new host candidate...", new String[] {
                            message
                        });
                        hostCandidates[0].setLocalPreference(oldHostCandidate.getLocalPreference());

                        startHostCandidates(hostCandidates);
                    }

                    if (serverAllocateNext(serverAllocateArgs) == false) {
                        raiseServerAllocateFailure(serverAllocateArgs, new Exception(message));
                        raiseServerAllocateComplete(serverAllocateArgs);
                    }
                }
                else if (staleNonce || tryAlternate || serverError || unauthorized) {
                    // A nonce or realm in the failure replaces the request's own. A redirect
                    // overwrites this server's entry in the args' address array, so the retry goes
                    // to the alternate. Every branch counts one more attempt, then waits 20 ms
                    // before resending.
                    int newAttempt = e.getAttempt();
                    if (staleNonce) {
                        STUNStaleNonceException staleNonceException = (STUNStaleNonceException)e.getException();
                        if (staleNonceException.getNonce() != null) {
                            nonce = staleNonceException.getNonce().getValue();
                        }
                        if (staleNonceException.getRealm() != null) {
                            realm = staleNonceException.getRealm().getValue();
                        }
                    }
                    else if (tryAlternate) {
                        STUNTryAlternateException tryAlternateException = (STUNTryAlternateException)e.getException();
                        serverAllocateArgs.getServerAddresses()[serverAllocateArgs.getIndex()] = new TransportAddress(tryAlternateException.getAlternateServer().getIPAddress(), tryAlternateException.getAlternateServer().getPort());
                    }
                    else if (unauthorized) {
                        STUNUnauthorizedException unauthorizedException = (STUNUnauthorizedException)e.getException();
                        if (unauthorizedException.getNonce() != null) {
                            nonce = unauthorizedException.getNonce().getValue();
                        }
                        if (unauthorizedException.getRealm() != null) {
                            realm = unauthorizedException.getRealm().getValue();
                        }
                    }
                    newAttempt++;

                    ManagedThread.sleep(20);
                    serverAllocate(serverAllocateArgs, newAttempt, nonce, realm);
                } else {
                    String message = StringExtensions.format("TURN allocate request to {0} from {1} for {2} stream failed. {3}", serverAllocateArgs.getServerAddress().toString(), serverAllocateArgs.getHostCandidate().getIPAddress(), getSdpMediaType(), e.getException().getMessage());
                    Log.debug(message);

                    if (serverAllocateNext(serverAllocateArgs) == false) {
                        raiseServerAllocateFailure(serverAllocateArgs, new Exception(message, e.getException()));
                        raiseServerAllocateComplete(serverAllocateArgs);
                    }
                }
            }
        }
    }
    private boolean serverAllocateNext(ICEServerAllocateArgs serverAllocateArgs) throws Exception {
        // Moves to the next server address and starts a fresh allocation there. It returns false
        // at the end of the list, and always for TCP allocations, which each target a single
        // server.
        int nextIndex = serverAllocateArgs.getIndex() + 1;
        if (nextIndex >= ArrayExtensions.getLength(serverAllocateArgs.getServerAddresses()) || serverAllocateArgs.getTcpHostCandidate() != null) {
            return false;
        }
        serverAllocateArgs.setIndex(nextIndex);
        serverAllocate(serverAllocateArgs);
        return true;
    }
    private void serverAllocateSuccess(ICESendRequestSuccessArgs e) throws Exception {
        ICEServerAllocateArgs serverAllocateArgs = (ICEServerAllocateArgs)e.getDynamicValue(_serverAllocateArgsKey);
        e.unsetDynamicValue(_serverAllocateArgsKey);

        if (e.getDiscardedPacketCount() > 0) {
            Log.debugFormat("{0} packets discarded while allocating for {1} stream.", new String[] {
                IntegerExtensions.toString(e.getDiscardedPacketCount()),
                getSdpMediaType()
            });
        }

        // A response whose source differs from the targeted server is not used, and the next
        // server is tried instead.
        if (e.getRemoteAddress().equals(serverAllocateArgs.getServerAddress()) == false) {
            String message = StringExtensions.format("TURN allocate response source {0} does not match targeted endpoint {1} for {2} stream.", e.getRemoteAddress().toString(), serverAllocateArgs.getServerAddress().toString(), getSdpMediaType());
            Log.debug(message);

            if (serverAllocateNext(serverAllocateArgs) == false) {
                raiseServerAllocateFailure(serverAllocateArgs, new Exception(message));
                raiseServerAllocateComplete(serverAllocateArgs);
            }
        }
        else {
            STUNNonceAttribute usedNonce = e.getRequest().getNonce();
            STUNRealmAttribute usedRealm = e.getRequest().getRealm();
            STUNLifetimeAttribute lifetime = e.getResponse().getLifetime();
            ICEUdpHostCandidate hostCandidate = serverAllocateArgs.getHostCandidate();
            STUNXorMappedAddressAttribute mappedAddress = e.getResponse().getXorMappedAddress();
            STUNXorRelayedAddressAttribute relayedAddress = e.getResponse().getXorRelayedAddress();
            // A relayed address of the any-address is replaced by the server's own address.
            if (TransportAddress.isAny(relayedAddress.getIPAddress())) {
                relayedAddress.setIPAddress(serverAllocateArgs.getServerAddress().getIPAddress());
            }
            // Over TCP only the relayed candidate is taken: the mapped address is the connection's.
            if (serverAllocateArgs.getTcpHostCandidate() != null) {
                // The TCP relayed candidate is added and announced directly, without raising
                // allocate success or complete. So no redundancy check applies and no
                // server-reflexive candidate is made.
                ICETcpRelayedCandidate tcpRelayedCandidate = new ICETcpRelayedCandidate(relayedAddress.getIPAddress(), relayedAddress.getPort(), hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), serverAllocateArgs.getTcpHostCandidate(), new TransportAddress(mappedAddress.getIPAddress(), mappedAddress.getPort()), serverAllocateArgs.getServerAddress(), lifetime.getLifetime(), serverAllocateArgs.getUsername(), (usedRealm == null) ? serverAllocateArgs.getRealm() : usedRealm.getValue(), serverAllocateArgs.getPassword(), (usedNonce == null) ? StringExtensions.empty : usedNonce.getValue());
                fetchComponentById(hostCandidate.getComponentId()).addCandidate(tcpRelayedCandidate, getRole());
                raiseLocalCandidate(tcpRelayedCandidate);
                return;
            }

            // For UDP both candidates go to the success callback, which during discovery is
            // discoverCandidatesServerAllocateSuccess and checks redundancy before adding them.
            // The relayed candidate keeps the credentials, the realm used or configured, and the
            // nonce used or an empty string.
            ICEUdpServerReflexiveCandidate serverReflexiveCandidate = new ICEUdpServerReflexiveCandidate(mappedAddress.getIPAddress(), mappedAddress.getPort(), hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, serverAllocateArgs.getServerAddress());
            ICEUdpRelayedCandidate relayedCandidate = new ICEUdpRelayedCandidate(relayedAddress.getIPAddress(), relayedAddress.getPort(), hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, new TransportAddress(mappedAddress.getIPAddress(), mappedAddress.getPort()), serverAllocateArgs.getServerAddress(), lifetime.getLifetime(), serverAllocateArgs.getUsername(), (usedRealm == null) ? serverAllocateArgs.getRealm() : usedRealm.getValue(), serverAllocateArgs.getPassword(), (usedNonce == null) ? StringExtensions.empty : usedNonce.getValue());
            raiseServerAllocateSuccess(serverAllocateArgs, serverReflexiveCandidate, relayedCandidate);
            raiseServerAllocateComplete(serverAllocateArgs);
        }
    }
    private void serverBind(ICEServerBindArgs serverBindArgs) throws Exception {
        // New binds stop once the stream is completed; each server starts at attempt 0 with no
        // nonce.
        if (getCompleted() == false) {
            serverBind(serverBindArgs, 0, null);
        }
    }
    private void serverBind(ICEServerBindArgs serverBindArgs, int attempt, String nonce) throws Exception {
        // A plain binding request, with a nonce when one is known, sent from the host candidate's
        // socket. It uses the same seven-attempt limit and dynamic-value handoff as allocation.
        STUNBindingRequest bindRequest = new STUNBindingRequest();
        if (StringExtensions.isNullOrEmpty(nonce) == false) {
            bindRequest.setNonce(new STUNNonceAttribute(nonce));
        }
        ICESendRequestArgs args = new ICESendRequestArgs(bindRequest, serverBindArgs.getServerAddress());
        args.setAttempt(attempt);
        args.setMaxAttempts(7);
        final ICEMediaStream self = this;
        args.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() {
            public void invoke(ICESendRequestSuccessArgs e) {
                try {
                    self.serverBindSuccess(e);
                } catch (Exception ignore) {}
            }
        });
        final ICEMediaStream self2 = this;
        args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
            public void invoke(ICESendRequestFailureArgs e) {
                try {
                    self2.serverBindFailure(e);
                } catch (Exception ignore) {}
            }
        });
        args.setDynamicValue(_serverBindArgsKey, serverBindArgs);
        serverBindArgs.getHostCandidate().getMessageBroker().sendRequest(args);
    }
    private void serverBindFailure(ICESendRequestFailureArgs e) throws Exception {
        ICEServerBindArgs serverBindArgs = (ICEServerBindArgs)e.getDynamicValue(_serverBindArgsKey);
        e.unsetDynamicValue(_serverBindArgsKey);

        if (getCompleted() == false) {
            if (e.getAttempt() >= e.getMaxAttempts()) {
                String message = StringExtensions.format("STUN bind request to {0} from {1} for {2} stream failed after several attempts. {3}", serverBindArgs.getServerAddress().toString(), serverBindArgs.getHostCandidate().getIPAddress(), getSdpMediaType(), e.getException().getMessage());
                Log.debug(message);

                if (serverBindNext(serverBindArgs) == false) {
                    raiseServerBindFailure(serverBindArgs, new Exception(message, e.getException()));
                    raiseServerBindComplete(serverBindArgs);
                }
            } else {
                String nonce = null;
                STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();
                if (nonceAttribute != null) {
                    nonce = nonceAttribute.getValue();
                }

                // Stale nonce, try-alternate and server error retry after 20 ms. Only a server
                // error raises the attempt number; the other two resend with the attempt
                // unchanged. Any other error, or an exhausted attempt count, moves to the next
                // server.
                boolean staleNonce = (e.getException() instanceof STUNStaleNonceException);
                boolean tryAlternate = (e.getException() instanceof STUNTryAlternateException);
                boolean serverError = (e.getException() instanceof STUNServerErrorException);

                if (staleNonce || tryAlternate || serverError) {
                    int newAttempt = e.getAttempt();
                    if (staleNonce) {
                        STUNStaleNonceException staleNonceException = (STUNStaleNonceException)e.getException();
                        nonce = staleNonceException.getNonce().getValue();
                    }
                    else if (tryAlternate) {
                        STUNTryAlternateException tryAlternateException = (STUNTryAlternateException)e.getException();
                        serverBindArgs.getServerAddresses()[serverBindArgs.getIndex()] = new TransportAddress(tryAlternateException.getAlternateServer().getIPAddress(), tryAlternateException.getAlternateServer().getPort());
                    }
                    else {
                        newAttempt++;
                    }

                    ManagedThread.sleep(20);
                    serverBind(serverBindArgs, newAttempt, nonce);
                }
                else {
                    String message = StringExtensions.format("STUN bind request to {0} from {1} for {2} stream failed: {3}", serverBindArgs.getServerAddress().toString(), serverBindArgs.getHostCandidate().getIPAddress(), getSdpMediaType(), e.getException().getMessage());
                    Log.debug(message);

                    if (serverBindNext(serverBindArgs) == false) {
                        raiseServerBindFailure(serverBindArgs, new Exception(message, e.getException()));
                        raiseServerBindComplete(serverBindArgs);
                    }
                }
            }
        }
    }
    private boolean serverBindNext(ICEServerBindArgs serverBindArgs) throws Exception {
        // Unlike serverAllocateNext there is no TCP case; this returns false only at the end of
        // the list.
        int nextIndex = serverBindArgs.getIndex() + 1;
        if (nextIndex >= ArrayExtensions.getLength(serverBindArgs.getServerAddresses())) {
            return false;
        }
        serverBindArgs.setIndex(nextIndex);
        serverBind(serverBindArgs);
        return true;
    }
    private void serverBindSuccess(ICESendRequestSuccessArgs e) throws Exception {
        ICEServerBindArgs serverBindArgs = (ICEServerBindArgs)e.getDynamicValue(_serverBindArgsKey);
        e.unsetDynamicValue(_serverBindArgsKey);

        if (e.getDiscardedPacketCount() > 0) {
            Log.debugFormat("{0} packets discarded while binding for {1} stream.", new String[] {
                IntegerExtensions.toString(e.getDiscardedPacketCount()),
                getSdpMediaType()
            });
        }

        if (e.getRemoteAddress().equals(serverBindArgs.getServerAddress()) == false) {
            String message = StringExtensions.format("STUN bind response source {0} does not match targeted endpoint {1} for {2} stream.", e.getRemoteAddress().toString(), serverBindArgs.getServerAddress().toString(), getSdpMediaType());
            Log.debug(message);

            if (serverBindNext(serverBindArgs) == false) {
                raiseServerBindFailure(serverBindArgs, new Exception(message));
                raiseServerBindComplete(serverBindArgs);
            }
        }
        else {
            // The XOR-mapped address is preferred and the plain mapped address is the fallback.
            // With neither, the candidate is built with a null address and port 0.
            String ipAddress = null;
            int port = 0;
            ICEUdpHostCandidate hostCandidate = serverBindArgs.getHostCandidate();
            STUNXorMappedAddressAttribute mappedAddress = e.getResponse().getXorMappedAddress();

            if (mappedAddress != null) {
                ipAddress = mappedAddress.getIPAddress();
                port = mappedAddress.getPort();
            }
            else {
                STUNMappedAddressAttribute mappedAddressAttr = e.getResponse().getMappedAddress();
                if (mappedAddressAttr != null) {
                    ipAddress = mappedAddressAttr.getIPAddress();
                    port = mappedAddressAttr.getPort();
                }
            }

            ICEUdpServerReflexiveCandidate serverReflexiveCandidate = new ICEUdpServerReflexiveCandidate(ipAddress, port, hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, serverBindArgs.getServerAddress());
            // Success is raised before complete. During discovery the success callback is
            // discoverCandidatesServerBindSuccess.
            raiseServerBindSuccess(serverBindArgs, serverReflexiveCandidate);
            raiseServerBindComplete(serverBindArgs);
        }
    }
    public void setComponentCallbacks(ICEComponent[] components) throws Exception {
        if (components != null) {
            for (final ICEComponent component : components) {
                setComponentCallbacks(component);
            }
        }
    }
    public void setComponentCallbacks() throws Exception {
        setComponentCallbacks(getComponents());
    }
    private void setComponentCallbacks(final ICEComponent component) throws Exception {
        // Each component event is forwarded to the matching process method on this stream. Every
        // wrapper catches Exception, so none propagates back into the component, and candidate
        // callbacks are wired last.
        final ICEMediaStream self = this;
        component.setOnRelayFailure(new EmptyAction() {
            public void invoke() {
                try {
                    self.processRelayFailure();
                } catch (Exception ignore) {}
            }
        });
        final ICEMediaStream self2 = this;
        component.setOnDeadComponent(new EmptyAction() {
            public void invoke() {
                try {
                    self2.processDeadComponent();
                } catch (Exception ignore) {}
            }
        });
        final ICEMediaStream self3 = this;
        component.setOnSTUNMessage(new Action3<STUNMessage, ICECandidate, TransportAddress>() {
            public void invoke(STUNMessage e, ICECandidate e2, TransportAddress e3) {
                try {
                    self3.processSTUNMessage(e, e2, e3);
                } catch (Exception ignore) {}
            }
        });
        final ICEMediaStream self4 = this;
        component.setOnRTCPPackets(new Action3<RTCPPacket[], ICECandidate, TransportAddress>() {
            public void invoke(RTCPPacket[] e, ICECandidate e2, TransportAddress e3) {
                try {
                    self4.processRTCPPackets(e, e2, e3);
                } catch (Exception ignore) {}
            }
        });
        final ICEMediaStream self5 = this;
        component.setOnRTPPacket(new Action3<RTPPacket, ICECandidate, TransportAddress>() {
            public void invoke(RTPPacket e, ICECandidate e2, TransportAddress e3) {
                try {
                    self5.processRTPPacket(e, e2, e3);
                } catch (Exception ignore) {}
            }
        });
        final ICEMediaStream self6 = this;
        component.setOnSCTPMessage(new DoubleAction<SCTPMessage, Integer>() {
            public void invoke(SCTPMessage e, Integer e2) {
                try {
                    self6.processSCTPMessage(e, e2);
                } catch (Exception ignore) {}
            }
        });
        final ICEMediaStream self7 = this;
        component.setOnDTLSEncryptionMode(new SingleAction<EncryptionMode>() {
            public void invoke(EncryptionMode e) {
                try {
                    self7.processDTLSEncryptionMode(e);
                } catch (Exception ignore) {}
            }
        });
        final ICEMediaStream self8 = this;
        component.setOnDTLSFinished(new EmptyAction() {
            public void invoke() {
                try {
                    self8.processDTLSFinished();
                } catch (Exception ignore) {}
            }
        });
        final ICEMediaStream self9 = this;
        component.setOnSCTPFinished(new EmptyAction() {
            public void invoke() {
                try {
                    self9.processSCTPFinished();
                } catch (Exception ignore) {}
            }
        });
        component.setCandidateCallbacks();
    }
    private void startHostCandidates(ICEUdpHostCandidate[] hostCandidates) throws Exception {
        // All candidates are added to their components before any is announced, and all are
        // announced before any server request starts. Derived candidates therefore follow the host
        // candidates they come from.
        for (ICEUdpHostCandidate hostCandidate : hostCandidates) {
            fetchComponentById(hostCandidate.getComponentId()).addCandidate(hostCandidate, getRole());
        }
        for (ICEUdpHostCandidate hostCandidate : hostCandidates) {
            raiseLocalCandidate(hostCandidate);
        }

        for (final ICEUdpHostCandidate hostCandidate : hostCandidates) {
            // Listening starts before the requests go out, so the responses can be received.
            hostCandidate.getMessageBroker().startListening();

            // Create STUN and TURN server requests.
            if (ArrayExtensions.getLength(getServerAddresses()) > 0) {
                ICEServerBindArgs serverBindArgs = new ICEServerBindArgs(hostCandidate, getServerAddresses());
                final ICEMediaStream self = this;
                serverBindArgs.setOnSuccess(new SingleAction<ICEServerBindSuccessArgs>() {
                    public void invoke(ICEServerBindSuccessArgs e) {
                        try {
                            self.discoverCandidatesServerBindSuccess(e);
                        } catch (Exception ignore) {}
                    }
                });
                serverBind(serverBindArgs);

                // Each host candidate gets one bind and one UDP allocate, each walking the server
                // list in order, plus a TCP allocation to every server in parallel.
                ICEServerAllocateArgs serverAllocateArgs = new ICEServerAllocateArgs(hostCandidate, getServerAddresses(), _turnUsernames, _turnRealms, _turnPasswords);
                final ICEMediaStream self2 = this;
                serverAllocateArgs.setOnSuccess(new SingleAction<ICEServerAllocateSuccessArgs>() {
                    public void invoke(ICEServerAllocateSuccessArgs e) {
                        try {
                            self2.discoverCandidatesServerAllocateSuccess(e);
                        } catch (Exception ignore) {}
                    }
                });
                serverAllocate(serverAllocateArgs);
                serverAllocateTcp(hostCandidate);
            }
        }
    }

    /**
     * Allocates a UDP relay on each TURN server also over a TCP connection to it (RFC 5766 section
     * 2.1), for where UDP to the server does not get through. The connection is a TCP host
     * candidate, which addCandidate gives the component's callbacks but does not list; the
     * relayed candidate built on it is listed (see serverAllocateSuccess). A connection whose
     * allocation fails, or that opens once the stream is completed, is closed. Nothing is
     * allocated over TCP while relay candidates are suppressed.
     */
    private void serverAllocateTcp(final ICEUdpHostCandidate hostCandidate) throws Exception {
        // Suppression is re-read on every pass, so turning it on during the loop stops further
        // connections.
        for (int i = 0; !getSuppressRelayCandidates() && i < ArrayExtensions.getLength(getServerAddresses()); i++) {
            final ICEServerAllocateArgs serverAllocateArgs = new ICEServerAllocateArgs(hostCandidate, getServerAddresses(), _turnUsernames, _turnRealms, _turnPasswords);
            serverAllocateArgs.setIndex(i);
            // Servers with neither username nor password are skipped; serverAllocate would only
            // move past them.
            if (StringExtensions.isNullOrEmpty(serverAllocateArgs.getUsername()) && StringExtensions.isNullOrEmpty(serverAllocateArgs.getPassword())) {
                continue;
            }
            final TcpSocket socket = new TcpSocket(LocalNetwork.getAddressType(hostCandidate.getIPAddress()) == AddressType.IPv6);
            TcpConnectArgs connectArgs = new TcpConnectArgs(serverAllocateArgs.getServerAddress().getIPAddress(), serverAllocateArgs.getServerAddress().getPort(), null);
            connectArgs.setOnSuccess(new SingleAction<TcpConnectSuccessArgs>() {
                public void invoke(TcpConnectSuccessArgs e) {
                    try {
                        // The connect callback runs later, so completion is checked at that point,
                        // and a connection that opens too late is closed unused.
                        if (getCompleted()) {
                            socket.close();
                            return;
                        }
                        ICETcpHostCandidate tcpHostCandidate = new ICETcpHostCandidate(socket, null, hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate.getAdapterSpeed(), getProtocol());
                        // The TCP host candidate takes the UDP host candidate's preference.
                        tcpHostCandidate.setLocalPreference(hostCandidate.getLocalPreference());
                        fetchComponentById(hostCandidate.getComponentId()).addCandidate(tcpHostCandidate, getRole());
                        tcpHostCandidate.getMessageBroker().startListening();
                        serverAllocateArgs.setTcpHostCandidate(tcpHostCandidate);
                        // This runs only when the TCP allocation gives up, because
                        // serverAllocateNext never advances a TCP allocation.
                        serverAllocateArgs.setOnFailure(new SingleAction<ICEServerAllocateFailureArgs>() {
                            public void invoke(ICEServerAllocateFailureArgs f) {
                                socket.close();
                            }
                        });
                        serverAllocate(serverAllocateArgs);
                    } catch (Exception ex) {
                        Log.debug("Could not allocate over TCP.", ex);
                        socket.close();
                    }
                }
            });
            socket.connectAsync(connectArgs);
        }
    }

    /**
     * Returns an SDP description for the stream.
     */
    public SDPMediaDescription toSDPMediaDescription() throws Exception {
        return toSDPMediaDescription((ICEMediaStream) this);
    }
    /**
     * Returns an SDP description for the stream.
     *
     * @param mediaStream ICEMediaStream to cast as an SDPMediaDescription.
     * @throws Exception This method may throw an exception if something goes wrong.
     */
    public static SDPMediaDescription toSDPMediaDescription(ICEMediaStream mediaStream) throws Exception {
        // Writes the stream's own description: the m-line, ICE credentials, direction and rtcp-mux
        // for RTP, a fingerprint with its setup role or else crypto lines, then an sctpmap, or
        // rtpmaps and an ssrc cname.
        SDPMedia media = null;

        StreamProtocol protocol = mediaStream.getProtocol();
        if (protocol == StreamProtocol.Sctp) {
            String dtlsSctpTransportProtocol = SDPSctpMedia.getDtlsSctpTransportProtocol();
            // Disabled streams advertise port 0, which fromSDPMediaDescription reads back as
            // disabled. Enabled SCTP streams write 9 and RTP streams write 1.
            media = new SDPSctpMedia(mediaStream.getSdpMediaType(), mediaStream.getDisabled() ? 0 : 9, dtlsSctpTransportProtocol, IntegerExtensions.toString(mediaStream.getSctpPort()));
        }
        else {
            int[] payloadTypes = new int[ArrayExtensions.getLength(mediaStream.getMediaFormats())];
            for (int i = 0; i < ArrayExtensions.getLength(mediaStream.getMediaFormats()); i++) {
                payloadTypes[i] = mediaStream.getMediaFormats()[i].getRtpPayloadType();
            }
            // The profile string depends on whether a DTLS fingerprint or any crypto attribute
            // exists.
            boolean isEncrypted = (mediaStream.getFingerprintAttribute() != null || ArrayExtensions.getLength(mediaStream.getCryptoAttributes()) > 0);
            String transportProtocol = SDPRtpAvpMedia.fromRtpMode(mediaStream.getRtpMode(), isEncrypted);
            media = new SDPRtpAvpMedia(mediaStream.getSdpMediaType(), mediaStream.getDisabled() ? 0 : 1, transportProtocol, payloadTypes);
        }
        SDPMediaDescription mediaDescription = new SDPMediaDescription(media);

        StreamProtocol rtcpProtocol = mediaStream.getProtocol();
        if (rtcpProtocol == StreamProtocol.Rtp) {
            mediaDescription.addMediaAttribute(new SDPRtcpAttribute(1, "0.0.0.0"));
        }
        mediaDescription.setConnectionData(new SDPConnectionData("0.0.0.0"));
        mediaDescription.addMediaAttribute(new SDPIceUfragAttribute(mediaStream.getUsername()));
        mediaDescription.addMediaAttribute(new SDPIcePasswordAttribute(mediaStream.getPassword()));

        StreamProtocol rtpProtocol = mediaStream.getProtocol();
        if (rtpProtocol == StreamProtocol.Rtp) {
            if (mediaStream.getDirection() == Direction.SendReceive) {
                mediaDescription.addMediaAttribute(new SDPSendReceiveAttribute());
            }
            else if (mediaStream.getDirection() == Direction.SendOnly) {
                mediaDescription.addMediaAttribute(new SDPSendOnlyAttribute());
            }
            else if (mediaStream.getDirection() == Direction.ReceiveOnly) {
                mediaDescription.addMediaAttribute(new SDPReceiveOnlyAttribute());
            }
            else if (mediaStream.getDirection() == Direction.Inactive) {
                mediaDescription.addMediaAttribute(new SDPInactiveAttribute());
            }
            if (mediaStream.getMultiplexRtpRtcp()) {
                mediaDescription.addMediaAttribute(new SDPRtcpMuxAttribute());
            }
        }

        SDPFingerprintAttribute fingerprint = mediaStream.getFingerprintAttribute();
        if (fingerprint != null) {
            mediaDescription.addMediaAttribute(fingerprint);
            // Default maps to actpass, and the parser maps actpass back to Default.
            if (mediaStream.getEncryptionRole() == EncryptionRole.Default) {
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActPass()));
            }
            else if (mediaStream.getEncryptionRole() == EncryptionRole.Active) {
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActive()));
            }
            else if (mediaStream.getEncryptionRole() == EncryptionRole.Passive) {
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getPassive()));
            }
        }
        else if (mediaStream.getProtocol() == StreamProtocol.Sctp) {
            // An SCTP stream cannot be described without a local fingerprint.
            throw new Exception("SCTP streams must have a fingerprint attribute.");
        }

        // Crypto attributes are only sent when DTLS is not offered.
        if (fingerprint == null) {
            for (SDPCryptoAttribute attribute : mediaStream.getCryptoAttributes()) {
                mediaDescription.addMediaAttribute(attribute);
            }
        }

        StreamProtocol protocolStream = mediaStream.getProtocol();
        if (protocolStream == StreamProtocol.Sctp) {
            // The sctpmap advertises 1024 streams, while the parser accepts requests of up to
            // 65535.
            mediaDescription.addMediaAttribute(new SDPSctpMapAttribute(mediaStream.getSctpPort(), mediaStream.getSctpProtocol(), 1024));
        }
        else {
            for (ICEMediaFormat mediaFormat : mediaStream.getMediaFormats()) {
                mediaDescription.addMediaAttribute(new SDPRtpMapAttribute(mediaFormat.getRtpPayloadType(), mediaFormat.getEncodingName(), mediaFormat.getClockRate(), mediaFormat.getEncodingParameters()));
            }
            // RTP sections end with the local SSRC and its cname.
            mediaDescription.addMediaAttribute(new SDPSsrcAttribute(mediaStream.getSynchronizationSource(), "cname", mediaStream.getCname()));
        }

        return mediaDescription;
    }
    /**
     * Returns SDP descriptions for these media streams.
     *
     * @param mediaStreams ICEMediaStreams to cast as SDPMediaDescriptions.
     * @throws Exception This method may throw an exception if something goes wrong.
     */
    public static SDPMediaDescription[] toSDPMediaDescriptions(ICEMediaStream[] mediaStreams) throws Exception {
        // Descriptions follow the order of the input array, and the first failure aborts the call.
        ArrayList<SDPMediaDescription> mediaDescriptions = new ArrayList<SDPMediaDescription>();
        for (ICEMediaStream mediaStream : mediaStreams) {
            mediaDescriptions.add(toSDPMediaDescription(mediaStream));
        }
        return mediaDescriptions.toArray(new SDPMediaDescription[0]);
    }
    @Override
    public String toString() {
        return getSdpMediaType();
    }
    private void updateComponentProps(ICEComponent component) {
        // Copies the role, DTLS flags and fingerprints, ICE credentials, media type and index,
        // SCTP settings and suppression flags into the component, then lets it refresh its
        // candidates.
        component.setRole(getRole());
        component.setUseDtls(getUseDtls());
        component.setMediaStreamIndex(getIndex());
        component.setCname(getCname());
        component.setUsername(getUsername());
        component.setPassword(getPassword());
        component.setTieBreaker(getTieBreaker());
        component.setDisableKeepAliveThread(getDisableKeepAliveThread());
        component.setSdpMediaType(getSdpMediaType());
        component.setDtlsLocalFingerprintAlgorithm(getDtlsLocalFingerprintAlgorithm());
        component.setDtlsLocalFingerprint(getDtlsLocalFingerprint());
        component.setDtlsRemoteFingerprintAlgorithm(getDtlsRemoteFingerprintAlgorithm());
        component.setDtlsRemoteFingerprint(getDtlsRemoteFingerprint());
        component.setProtocol(getProtocol());
        component.setSctpProtocol(getSctpProtocol());
        component.setSctpChannelCount(getSctpChannelCount());
        component.setSctpPort(getSctpPort());
        component.setSctpMaxMessageSize(getSctpMaxMessageSize());
        component.setSuppressPrivateCandidates(getSuppressPrivateCandidates());
        component.setSuppressPublicCandidates(getSuppressPublicCandidates());
        component.setSuppressRelayCandidates(getSuppressRelayCandidates());
        component.updateCandidateProps();
    }
    public void updateComponentProps(ICEComponent[] components) {
        if (components != null) {
            for (ICEComponent component : components) {
                updateComponentProps(component);
            }
        }
    }
    public void updateComponentProps() {
        updateComponentProps(getComponents());
    }
    /**
     * Updates encryption attributes for this session.
     *
     * @param isServer Indicates if operating as a server.
     */
    public void updateEncryption(boolean isServer) {
        // Only DTLS streams are affected. The server side takes the passive role and the client
        // the active one, and each component is told the new role.
        if (getUseDtls()) {
            if (isServer) {
                setEncryptionRole(EncryptionRole.Passive);
            }
            else {
                setEncryptionRole(EncryptionRole.Active);
            }
            for (ICEComponent component : getComponents()) {
                component.updateDtls(getEncryptionRole());
            }
        }
    }

    private void validateAppPacket(RTCPAppPacket appPacket) {
        // The validate methods overwrite the sender SSRC with the local one, whatever the caller
        // set.
        appPacket.setSynchronizationSource(getSynchronizationSource());
    }
    private void validateByePacket(RTCPByePacket byePacket) {
        byePacket.setSynchronizationAndContributingSources(new long[] { getSynchronizationSource() });
    }
    private void validateFeedbackPacket(RTCPFeedbackPacket feedbackPacket) {
        feedbackPacket.setPacketSenderSynchronizationSource(getSynchronizationSource());
        // The media source is the remote SSRC, which is -1 until an RTP packet has been accepted.
        feedbackPacket.setMediaSourceSynchronizationSource(_remoteSynchronizationSource);
    }

    private void validateReportPacket(RTCPReportPacket reportPacket) {
        // Fills every report block in place. Fields the caller already set (anything but -1) are
        // kept, and the rest come from receive statistics, but only once an RTP packet has been
        // accepted.
        if (reportPacket.getReportBlocks() != null) {
            for (RTCPReportBlock block : reportPacket.getReportBlocks()) {
                block.setSynchronizationSource(_remoteSynchronizationSource);

                // Populate report information if needed.
                if (_maxReceivedPacketIndex > -1) {
                    long lastSRNTP = 0;
                    long lastSRTicks = 0;
                    // The sender-report data and the RTP statistics are read under their own
                    // locks, one after the other and never both at once.
                    synchronized (_receiveRTCPLock) {
                        lastSRNTP = _lastSenderReportNTPTimestamp;
                        lastSRTicks = _lastSenderReportTicks;
                    }

                    long expectedDiff = 0;
                    long packetDiff = 0;
                    long transit = 0;
                    long indexMax = 0;
                    long expectedPackets = 0;
                    long packetCount = 0;
                    synchronized (_receiveRTPLock) {
                        indexMax = _maxReceivedPacketIndex;
                        long indexMin = _minReceivedPacketIndex;
                        // Expected packets span the lowest to highest index seen. The previous
                        // report's counts are replaced here, so each report covers the interval
                        // since the last. Example: indices 100 to 199 give 100 expected, and with
                        // 95 received, 5 are lost in total.
                        expectedPackets = (indexMax - indexMin) + 1;
                        packetCount = _receivedPacketCount;
                        expectedDiff = expectedPackets - _lastExpectedPacketCount;
                        _lastExpectedPacketCount = expectedPackets;
                        packetDiff = packetCount - _lastReceivedPacketCount;
                        _lastReceivedPacketCount = packetCount;
                        transit = (long) _receiveJitter;
                    }
                    int packetsLost = (int) (expectedPackets - packetCount);
                    int packetsLostDiff = (int) (expectedDiff - packetDiff);

                    short fractionLost = 0;
                    // Fraction lost covers only the interval since the last report, in 1/256
                    // units; an interval with no loss or negative loss gives 0. Example: 5 of 100
                    // expected lost gives (5 << 8) / 100 = 12.
                    if (expectedDiff != 0 && packetsLostDiff > 0) {
                        fractionLost = (short) ((packetsLostDiff << 8) / expectedDiff); // Scale to [0-255].
                    }
                    // The last-SR field takes bytes 2 to 5 of the 8-byte NTP timestamp, its middle
                    // 32 bits, and is 0 before any sender report arrives.
                    int lastSenderReportTimestamp = BitAssistant.toIntegerNetwork(BitAssistant.getLongBytesNetwork(lastSRNTP), 2);
                    long delaySinceLastSenderReport = 0;
                    // 0.0065536 is 65536 / 10,000,000 ticks per second, so 0.5 s (5,000,000 ticks)
                    // gives 32768. The delay stays 0 until a sender report has arrived.
                    if (lastSRTicks > 0) {
                        // Ticks to units of 1/65536 seconds.
                        delaySinceLastSenderReport = (long) ((DateExtensions.getTicks(DateExtensions.getUtcNow()) - lastSRTicks) * 0.0065536);
                    }

                    if (block.getFractionLost() == -1) {
                        block.setFractionLost(fractionLost);
                    }
                    if (block.getCumulativeNumberOfPacketsLost() == -1) {
                        block.setCumulativeNumberOfPacketsLost(packetsLost);
                    }
                    if (block.getExtendedHighestSequenceNumberReceived() == -1) {
                        block.setExtendedHighestSequenceNumberReceived(indexMax);
                    }
                    if (block.getInterarrivalJitter() == -1) {
                        block.setInterarrivalJitter(transit);
                    }
                    if (block.getLastSenderReportTimestamp() == -1) {
                        block.setLastSenderReportTimestamp(lastSenderReportTimestamp);
                    }
                    if (block.getDelaySinceLastSenderReport() == -1) {
                        block.setDelaySinceLastSenderReport(delaySinceLastSenderReport);
                    }
                }
            }
        }
    }
    private void validateRrPacket(RTCPRrPacket rrPacket) {
        rrPacket.setSynchronizationSource(getSynchronizationSource());
        validateReportPacket(rrPacket);
    }

    private void validateSdesPacket(RTCPSdesPacket sdesPacket) {
        // Every chunk gets the local SSRC and every CNAME item the current cname, so outgoing SDES
        // always describes this stream, whatever the caller put in it.
        if (sdesPacket.getSourceDescriptionChunks() != null) {
            for (RTCPSourceDescriptionChunk chunk : sdesPacket.getSourceDescriptionChunks()) {
                chunk.setSynchronizationSource(getSynchronizationSource());
                if (chunk.getSourceDescriptionItems() != null) {
                    for (RTCPSourceDescriptionItem item : chunk.getSourceDescriptionItems()) {
                        if (item.getType() == _sdesCnameType) {
                            item.setText(getCname());
                        }
                    }
                }
            }
        }
    }

    private void validateSrPacket(RTCPSrPacket srPacket) {
        Date date = DateExtensions.getUtcNow();
        long packetCount = 0;
        long octetCount = 0;
        // Both counts are read under one lock, so they come from the same moment.
        synchronized (_sentCountsLock) {
            packetCount = _sentPacketCount;
            octetCount = _sentOctetCount;
        }
        srPacket.setSynchronizationSource(getSynchronizationSource());
        // A zero value means unset for each of the four sender fields. The NTP timestamp is the
        // current time.
        if (srPacket.getNTPTimestamp() == 0) {
            srPacket.setNTPTimestamp(NetworkTimeProtocol.dateTimeToNTP(date));
        }
        if (srPacket.getRTPTimestamp() == 0) {
            long rtpTimestamp = 0L;
            // Before the first send the RTP timestamp is 0; after it, the timestamp is
            // extrapolated from the first send. Example: 8000 Hz gives 0.0008 cycles per tick, so
            // 2 s (20,000,000 ticks) after a first timestamp of 1000 yields 1000 + 16000 = 17000.
            if (packetCount == 0) {
                rtpTimestamp = 0L;
            }
            else {
                rtpTimestamp = (long) ((DateExtensions.getTicks(date) - _firstSendTicks) * _sendRTPCyclesPerTick) + _firstSendRTPTimestamp;
            }
            srPacket.setRTPTimestamp(rtpTimestamp);
        }
        if (srPacket.getPacketCount() == 0) {
            srPacket.setPacketCount(packetCount);
        }
        if (srPacket.getOctetCount() == 0) {
            srPacket.setOctetCount(octetCount);
        }

        // Report blocks are filled last, after the sender fields.
        validateReportPacket(srPacket);
    }
}
