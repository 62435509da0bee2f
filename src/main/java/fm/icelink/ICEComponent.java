/*
 * Keeps one ICE component's local and remote candidates, pairs them into a check list, and runs a
 * DTLS handshake once a nominated pair is found; the handshake yields SRTP keys or carries an SCTP
 * association. Each local candidate gets the component's shared properties and a set of callbacks,
 * which send STUN messages, valid and nominated pairs, learned candidates and incoming data back
 * into this class. Incoming bytes are split between DTLS and RTP/RTCP decryption and surface
 * through the onRTPPacket, onRTCPPackets, onSTUNMessage and onSCTPMessage actions. Outgoing bytes
 * leave through sendRaw on the active pair, the highest-priority nominated pair, which can be
 * locked. Receive times feed a liveness check that raises onDeadComponent, and close stops
 * keep-alives before it closes host sockets.
 */
package fm.icelink;

import fm.Action3;
import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteInputStream;
import fm.CallbackState;
import fm.DateExtensions;
import fm.DoubleAction;
import fm.DoubleFunction;
import fm.EmptyAction;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.Log;
import fm.LongExtensions;
import fm.ManagedThread;
import fm.NetworkBuffer;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;

import java.util.ArrayList;

/**
 * Separate monitors guard different state: _candidatesLock guards the local lists,
 * _remoteCandidatesLock the remote lists, _activeCandidateLock the active pair, __dtlsStateLock
 * and __sctpStateLock the handshake states, and _closeLock the close countdown.
 */
class ICEComponent
{
    //
    // Static
    //

    private static int getSrtpProtectionProfile(EncryptionMode encryptionMode)
    {
        // Maps each configured encryption mode to the SRTP protection profile id that doDtls
        // offers. getEncryptionMode does the reverse for the profile the peer selects. A null mode
        // is compared by reference, so it only matches a constant that is itself null.
        if ((encryptionMode == null) ? encryptionMode == EncryptionMode.Default : encryptionMode.equals(EncryptionMode.Default))
        {
            return SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80();
        }
        else if ((encryptionMode == null) ? encryptionMode == EncryptionMode.Aes128Weak : encryptionMode.equals(EncryptionMode.Aes128Weak))
        {
            return SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32();
        }
        else if ((encryptionMode == null) ? encryptionMode == EncryptionMode.NullStrong : encryptionMode.equals(EncryptionMode.NullStrong))
        {
            return SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_80();
        }
        else if ((encryptionMode == null) ? encryptionMode == EncryptionMode.NullWeak : encryptionMode.equals(EncryptionMode.NullWeak))
        {
            return SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_32();
        }
        else
        {
            // Any other mode, EncryptionMode.Null for example, yields 0, and doDtls still puts
            // that 0 into the offered profile array at the mode's index.
            return 0;
        }
    }

    private static EncryptionMode getEncryptionMode(int srtpProtectionProfile)
    {
        // This is the inverse of getSrtpProtectionProfile for the four known profiles. doDtls
        // calls it with the profile that the DTLS client or server reports after the handshake.
        if (srtpProtectionProfile == SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80())
        {
            return EncryptionMode.Default;
        }
        else if (srtpProtectionProfile == SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32())
        {
            return EncryptionMode.Aes128Weak;
        }
        else if (srtpProtectionProfile == SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_80())
        {
            return EncryptionMode.NullStrong;
        }
        else if (srtpProtectionProfile == SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_32())
        {
            return EncryptionMode.NullWeak;
        }
        else
        {
            // Any id that is not recognized, 0 included, maps to EncryptionMode.Null, which then
            // reaches both onDTLSEncryptionMode and the Encryptor.
            return EncryptionMode.Null;
        }
    }

    //
    // Private
    //

    private boolean __disableKeepAliveThread;
    boolean getDisableKeepAliveThread()
    {
        return __disableKeepAliveThread;
    }
    void setDisableKeepAliveThread(boolean value)
    {
        __disableKeepAliveThread = value;
        // Each setter that calls updateCandidateProps pushes the new value to every listed local
        // candidate at once. These are the setters for disableKeepAliveThread, role, username,
        // password, tieBreaker, cname and closing. Candidates added later get the values in
        // addCandidate. Suppressed candidates keep the values they had when they were added.
        updateCandidateProps();
    }
    
    /**
     * checkForLiveness raises this once the locked stream has had no packet for longer than
     * _maxTickDifference. _deadStream then makes every later check return, so it fires at most
     * once per component.
     */
    private EmptyAction _onDeadComponent;
    EmptyAction getOnDeadComponent()
    {
        return _onDeadComponent;
    }
    void setOnDeadComponent(EmptyAction value)
    {
        _onDeadComponent = value;
    }

    /**
     * Invoked at the end of doDtls after both success and failure, with getDtlsState already
     * Finished or Failed. The early return that doDtls takes when an SCTP association is already
     * starting skips it.
     */
    private EmptyAction _onDTLSFinished;
    EmptyAction getOnDTLSFinished()
    {
        return _onDTLSFinished;
    }
    void setOnDTLSFinished(EmptyAction value)
    {
        _onDTLSFinished = value;
    }

    /**
     * processRelayFailure raises this only when the failing pair equals the current active pair.
     */
    private EmptyAction _onRelayFailure;
    EmptyAction getOnRelayFailure()
    {
        return _onRelayFailure;
    }
    void setOnRelayFailure(EmptyAction value)
    {
        _onRelayFailure = value;
    }

    /**
     * Receives the mode mapped from the SRTP profile that DTLS negotiated. It is called just
     * before the Encryptor is built from the derived keys, so listeners see the mode first.
     */
    private SingleAction<EncryptionMode> _onDTLSEncryptionMode;
    SingleAction<EncryptionMode> getOnDTLSEncryptionMode()
    {
        return _onDTLSEncryptionMode;
    }
    void setOnDTLSEncryptionMode(SingleAction<EncryptionMode> value)
    {
        _onDTLSEncryptionMode = value;
    }

    /**
     * Raised by sctpInitializationSuccess and by sctpInitializationFailure, each time after
     * __sctpState has been set to Finished or Failed.
     */
    private EmptyAction _onSCTPFinished;
    EmptyAction getOnSCTPFinished()
    {
        return _onSCTPFinished;
    }
    void setOnSCTPFinished(EmptyAction value)
    {
        _onSCTPFinished = value;
    }

    /**
     * Receives each packet that the Encryptor decrypts as RTP, together with the receiving local
     * candidate and the sender's address.
     */
    private Action3<RTPPacket, ICECandidate, TransportAddress> _onRTPPacket;
    Action3<RTPPacket, ICECandidate, TransportAddress> getOnRTPPacket()
    {
        return _onRTPPacket;
    }
    void setOnRTPPacket(Action3<RTPPacket, ICECandidate, TransportAddress> value)
    {
        _onRTPPacket = value;
    }

    /**
     * Receives a non-empty RTCP batch when RTP decryption returned null and RTCP decryption gave
     * packets.
     */
    private Action3<RTCPPacket[], ICECandidate, TransportAddress> _onRTCPPackets;
    Action3<RTCPPacket[], ICECandidate, TransportAddress> getOnRTCPPackets()
    {
        return _onRTCPPackets;
    }
    void setOnRTCPPackets(Action3<RTCPPacket[], ICECandidate, TransportAddress> value)
    {
        _onRTCPPackets = value;
    }

    /**
     * raiseSTUNMessage invokes this after it refreshes the receive time, so a STUN exchange alone
     * keeps the stream alive.
     */
    private Action3<STUNMessage, ICECandidate, TransportAddress> _onSTUNMessage;
    Action3<STUNMessage, ICECandidate, TransportAddress> getOnSTUNMessage()
    {
        return _onSTUNMessage;
    }
    void setOnSTUNMessage(Action3<STUNMessage, ICECandidate, TransportAddress> value)
    {
        _onSTUNMessage = value;
    }

    /**
     * Receives the messages that the ICESctpManager built in doDtls delivers, through
     * processSCTPMessage, together with the endpoint number.
     */
    private DoubleAction<SCTPMessage, Integer> _onSCTPMessage;
    DoubleAction<SCTPMessage, Integer> getOnSCTPMessage()
    {
        return _onSCTPMessage;
    }
    void setOnSCTPMessage(DoubleAction<SCTPMessage, Integer> value)
    {
        _onSCTPMessage = value;
    }
    
    /**
     * This class reads it only for the log line written when the active pair is locked.
     */
    private String _sdpMediaType;
    String getSdpMediaType()
    {
        return _sdpMediaType;
    }
    void setSdpMediaType(String value)
    {
        _sdpMediaType = value;
    }
    
    /**
     * Copied into each candidate, and addRemoteCandidate uses it for the priority of its new
     * pairs. addCandidate uses its own role argument for priority instead.
     */
    private ICEAgentRole __role;
    ICEAgentRole getRole()
    {
        return __role;
    }
    void setRole(ICEAgentRole value)
    {
        __role = value;
        updateCandidateProps();
    }

    private String __username;
    String getUsername()
    {
        return __username;
    }
    void setUsername(String value)
    {
        __username = value;
        updateCandidateProps();
    }

    private String __password;
    String getPassword()
    {
        return __password;
    }
    void setPassword(String value)
    {
        __password = value;
        updateCandidateProps();
    }

    private long __tieBreaker;
    long getTieBreaker()
    {
        return __tieBreaker;
    }
    void setTieBreaker(long value)
    {
        __tieBreaker = value;
        updateCandidateProps();
    }

    /**
     * Rtp makes doDtls offer SRTP profiles and build an Encryptor. Sctp makes doDtls start an SCTP
     * association over DTLS, and makes processData send every incoming packet to DTLS.
     */
    private StreamProtocol _protocol;
    StreamProtocol getProtocol()
    {
        return _protocol;
    }
    void setProtocol(StreamProtocol value)
    {
        _protocol = value;
    }

    /**
     * When true, a nominated-pair report from any candidate calls startDtls, whose state check
     * lets only the first report start a handshake.
     */
    private boolean _useDtls;
    boolean getUseDtls()
    {
        return _useDtls;
    }
    void setUseDtls(boolean value)
    {
        _useDtls = value;
    }

    private String _dtlsLocalFingerprintAlgorithm;
    String getDtlsLocalFingerprintAlgorithm()
    {
        return _dtlsLocalFingerprintAlgorithm;
    }
    void setDtlsLocalFingerprintAlgorithm(String value)
    {
        _dtlsLocalFingerprintAlgorithm = value;
    }

    private String _dtlsLocalFingerprint;
    String getDtlsLocalFingerprint()
    {
        return _dtlsLocalFingerprint;
    }
    void setDtlsLocalFingerprint(String value)
    {
        _dtlsLocalFingerprint = value;
    }

    /**
     * The remote fingerprint and its algorithm are handed to the DTLS client or server when doDtls
     * creates it.
     */
    private String _dtlsRemoteFingerprintAlgorithm;
    String getDtlsRemoteFingerprintAlgorithm()
    {
        return _dtlsRemoteFingerprintAlgorithm;
    }
    void setDtlsRemoteFingerprintAlgorithm(String value)
    {
        _dtlsRemoteFingerprintAlgorithm = value;
    }

    private String _dtlsRemoteFingerprint;
    String getDtlsRemoteFingerprint()
    {
        return _dtlsRemoteFingerprint;
    }
    void setDtlsRemoteFingerprint(String value)
    {
        _dtlsRemoteFingerprint = value;
    }
    
    /**
     * The suppression flags are read only when a candidate is added. Changing them later does not
     * move candidates that are already listed.
     */
    private boolean _suppressPrivateCandidates;
    boolean getSuppressPrivateCandidates()
    {
        return _suppressPrivateCandidates;
    }
    void setSuppressPrivateCandidates(boolean value)
    {
        _suppressPrivateCandidates = value;
    }
    
    private boolean _suppressPublicCandidates;
    boolean getSuppressPublicCandidates()
    {
        return _suppressPublicCandidates;
    }
    void setSuppressPublicCandidates(boolean value)
    {
        _suppressPublicCandidates = value;
    }

    private boolean _suppressRelayCandidates;
    boolean getSuppressRelayCandidates()
    {
        return _suppressRelayCandidates;
    }
    void setSuppressRelayCandidates(boolean value)
    {
        _suppressRelayCandidates = value;
    }

    private String __cname;
    String getCname()
    {
        return __cname;
    }
    void setCname(String value)
    {
        __cname = value;
        updateCandidateProps();
    }

    private int _sctpPort;
    int getSctpPort()
    {
        return _sctpPort;
    }
    void setSctpPort(int value)
    {
        _sctpPort = value;
    }

    private long _sctpMaxMessageSize;
    long getSctpMaxMessageSize()
    {
        return _sctpMaxMessageSize;
    }
    void setSctpMaxMessageSize(long value)
    {
        _sctpMaxMessageSize = value;
    }
    
    /**
     * The same value is passed as both count arguments of ICESctpManager in doDtls.
     */
    private int _sctpChannelCount;
    int getSctpChannelCount()
    {
        return _sctpChannelCount;
    }
    void setSctpChannelCount(int value)
    {
        _sctpChannelCount = value;
    }

    /**
     * Once close sets this, sendRaw stops sending and returns -1, and the flag is copied to every
     * listed candidate.
     */
    private boolean __closing;
    public boolean getClosing()
    {
        return __closing;
    }
    public void setClosing(boolean value)
    {
        __closing = value;
        updateCandidateProps();
    }
    
    private String _sctpProtocol;
    String getSctpProtocol()
    {
        return _sctpProtocol;
    }
    void setSctpProtocol(String value)
    {
        _sctpProtocol = value;
    }

    /**
     * Set by initializeDtls. doDtls turns these modes into SRTP profile ids in the same order.
     */
    private EncryptionMode[] __encryptionModes;

    /**
     * Moves from Inactive to Running in startDtls, then to Finished or Failed in doDtls. Only
     * Inactive lets a handshake start, and no shown path resets it, so a component runs DTLS at
     * most once.
     */
    private ICEDtlsHandshakeState __dtlsState;
    public ICEDtlsHandshakeState getDtlsState()
    {
        return __dtlsState;
    }

    private Object __dtlsStateLock;
    private Object __sctpStateLock;
    /**
     * doDtls creates it for Sctp streams and close clears it to null. sendSCTP and
     * processSCTPPacket both go through it.
     */
    ICESctpManager __sctpManager;
    /**
     * Inactive until doDtls claims it as Running. The manager callbacks then set it to Finished or
     * Failed, and a handshake that throws sets it to Failed together with the DTLS state.
     */
    private ICESctpInitializationState __sctpState;
    public ICESctpInitializationState getSctpState()
    {
        return __sctpState;
    }     

    /**
     * Local candidates are kept by kind. The suppressed lists hold candidates of disabled kinds:
     * they stay out of getCandidates and pairing, but their host sockets are still closed in
     * closeHostCandidates. All of these lists are guarded by _candidatesLock.
     */
    private ArrayList<ICEUdpHostCandidate> __hostCandidates;
    private ArrayList<ICEUdpServerReflexiveCandidate> __serverReflexiveCandidates;
    private ArrayList<ICEUdpPeerReflexiveCandidate> __peerReflexiveCandidates;
    private ArrayList<ICEUdpRelayedCandidate> __relayedCandidates;
    private ArrayList<ICETcpRelayedCandidate> __tcpRelayedCandidates;
    private ArrayList<ICEUdpHostCandidate> __suppressedHostCandidates;
    private ArrayList<ICEUdpServerReflexiveCandidate> __suppressedServerReflexiveCandidates;
    private ArrayList<ICEUdpRelayedCandidate> __suppressedRelayedCandidates;

    /**
     * Gets a Waiting pair for every local and remote combination of the same address type.
     * Candidates search it through findMatchingCandidatePair and findMatchingLocalCandidate.
     */
    private ICECheckList _checkList;
    public ICECheckList getCheckList()
    {
        return _checkList;
    }
    private void setCheckList(ICECheckList value)
    {
        _checkList = value;
    }
    
    private int _id;
    public int getId()
    {
        return _id;
    }
    private void setId(int value)
    {
        _id = value;
    }
    
    /**
     * Filled by processValidPairFound. The nominated pairs in it drive active-pair selection,
     * getHasNominated and the keep-alive stops in close.
     */
    private ICEValidList _validList;
    public ICEValidList getValidList()
    {
        return _validList;
    }
    private void setValidList(ICEValidList value)
    {
        _validList = value;
    }

    /**
     * Remote candidates are kept by kind under _remoteCandidatesLock. addRemoteCandidate returns
     * false for any kind outside these four lists.
     */
    private ArrayList<ICEUdpHostCandidate> __remoteHostCandidates;
    private ArrayList<ICEUdpServerReflexiveCandidate> __remoteServerReflexiveCandidates;
    private ArrayList<ICEUdpPeerReflexiveCandidate> __remotePeerReflexiveCandidates;
    private ArrayList<ICEUdpRelayedCandidate> __remoteRelayedCandidates;
    /**
     * Set by doDtls for Rtp streams. While it is null, processRTPData records the receive time and
     * drops the packet.
     */
    private Encryptor _encryptor;
    public Encryptor getEncryptor()
    {
        return _encryptor;
    }
    public void setEncryptor(Encryptor value)
    {
        _encryptor = value;
    }

    /**
     * sendDTLS sets this after an outgoing Change Cipher Spec, so that the next handshake record
     * is captured as part of the finished flight.
     */
    private boolean _nextMessageDtlsFinished;

    /**
     * These hold the server's last Change Cipher Spec record and its last finished flight, which
     * is that record followed by the next handshake record. processDTLSData resends the flight
     * whenever a Change Cipher Spec arrives from the client after the flight has been stored.
     */
    private byte[] _lastDtlsChangeCipherSpec;
    private byte[] _lastDtlsFinishedFlight;
    /**
     * Read only when doDtls fails, to leave out the error log once the component has been marked
     * completed.
     */
    private boolean __completed;
    public boolean getCompleted()
    {
        return __completed;
    }
    public void setCompleted()
    {
        this.__completed = true;
    }

    /**
     * Once lockActiveCandidatePair sets this, getActiveCandidatePair returns the stored pair
     * without selecting again, and checkForLiveness starts measuring silence.
     */
    private boolean _activeCandidateLocked;
    private Object _activeCandidateLock;
    private ICECandidatePair __activeCandidatePair;
    /**
     * Kept in DateExtensions ticks, 10,000 per millisecond going by the liveness log's conversion.
     * Every received DTLS, RTP, SCTP or STUN packet refreshes it.
     */
    private long _lastReceivedTicks;
    /**
     * Set by initializeDtls or updateDtls: Passive makes this side the DTLS server and Active
     * makes it the client. doDtls copies it to the SCTP side as well.
     */
    private boolean __dtlsIsServer;
    private boolean __sctpIsServer;
    private DTLSClient __dtlsClient;
    private DTLSServer __dtlsServer;
    private ManagedThread __dtlsThread;
    private Object _candidatesLock = new Object();
    private Certificate __localCertificate;
    private Object _remoteCandidatesLock;
    private long _maxTickDifference;
    /**
     * _checkingForLiveness makes a call that arrives while a check is running return. Once
     * _deadStream is true, every later check returns at once.
     */
    private volatile boolean _checkingForLiveness;
    private volatile boolean _deadStream;

    /**
     * _closeRemaining counts the nominated pairs whose keep-alive stop has not yet called back,
     * and _closeLock guards its decrement.
     */
    private Object _closeLock;
    private int _closeRemaining;
    private int _mediaStreamIndex;
    int getMediaStreamIndex()
    {
        return _mediaStreamIndex;
    }
    void setMediaStreamIndex(int value)
    {
        _mediaStreamIndex = value;
    }

    /**
     * Starts with empty candidate lists, check list and valid list, both handshake states
     * Inactive, no active pair and no DTLS objects. The id is only returned by getId and toString.
     */
    public ICEComponent(int id)
    {
        super();

        this.__hostCandidates = new ArrayList<ICEUdpHostCandidate>();
        this.__serverReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
        this.__peerReflexiveCandidates = new ArrayList<ICEUdpPeerReflexiveCandidate>();
        this.__relayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();
        this.__tcpRelayedCandidates = new ArrayList<ICETcpRelayedCandidate>();
        this.__suppressedHostCandidates = new ArrayList<ICEUdpHostCandidate>();
        this.__suppressedServerReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
        this.__suppressedRelayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();

        this._remoteCandidatesLock = new Object();
        this.__remoteHostCandidates = new ArrayList<ICEUdpHostCandidate>();
        this.__remoteServerReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
        this.__remotePeerReflexiveCandidates = new ArrayList<ICEUdpPeerReflexiveCandidate>();
        this.__remoteRelayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();

        this._activeCandidateLocked = false;
        this._activeCandidateLock = new Object();
        this.__activeCandidatePair = null;
        // That is 150,000,000 ticks, which at 10,000 ticks per millisecond is 15,000 ms of receive
        // silence before a locked stream counts as dead.
        this._maxTickDifference = 1500000 * 100;
        this._checkingForLiveness = false;
        this._deadStream = false;
        this._closeRemaining = 0;
        this._closeLock = new Object();

        this.__dtlsState = ICEDtlsHandshakeState.Inactive;
        this.__sctpState = ICESctpInitializationState.Inactive;
        this.__dtlsStateLock = new Object();
        this.__sctpStateLock = new Object();
        this.__dtlsThread = null;
        this.__dtlsIsServer = false;
        this.__sctpIsServer = false;

        this.__dtlsClient = null;
        this.__dtlsServer = null;

        this.setId(id);
        this.setCheckList(new ICECheckList());
        this.setValidList(new ICEValidList());
    }
    
    /**
     * The candidate gets the component's current properties and callbacks before it is listed.
     * Disabled candidate kinds go into suppressed lists, which are never returned by getCandidates
     * and never paired. Peer-reflexive candidates are stored but never paired here. Unknown kinds,
     * such as the TCP host candidate under a TCP relayed candidate, return false.
     */
    public boolean addCandidate(ICECandidate candidate, ICEAgentRole role) throws Exception
    {
        // Property and callback setup happen under the same lock as listing, because getCandidates
        // takes this lock too: a candidate never shows up in getCandidates without its callbacks.
        synchronized (_candidatesLock)
        {
            updateCandidateProps(candidate);
            setCandidateCallbacks(candidate);

            if (candidate instanceof ICEUdpHostCandidate)
            {
                if (getSuppressPrivateCandidates())
                {
                    this.__suppressedHostCandidates.add((ICEUdpHostCandidate)(ICEUdpHostCandidate)candidate);
                }
                else
                {
                    this.__hostCandidates.add((ICEUdpHostCandidate)(ICEUdpHostCandidate)candidate);
                }
            }
            else if (candidate instanceof ICEUdpServerReflexiveCandidate)
            {
                if (getSuppressPublicCandidates())
                {
                    this.__suppressedServerReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)(ICEUdpServerReflexiveCandidate)candidate);
                }
                else
                {
                    this.__serverReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)(ICEUdpServerReflexiveCandidate)candidate);
                }
            }
            else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
            {
                this.__peerReflexiveCandidates.add((ICEUdpPeerReflexiveCandidate)(ICEUdpPeerReflexiveCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpRelayedCandidate)
            {
                if (getSuppressRelayCandidates())
                {
                    this.__suppressedRelayedCandidates.add((ICEUdpRelayedCandidate)(ICEUdpRelayedCandidate)candidate);
                }
                else
                {
                    this.__relayedCandidates.add((ICEUdpRelayedCandidate)(ICEUdpRelayedCandidate)candidate);
                }
            }
            else if (candidate instanceof ICETcpRelayedCandidate)
            {
                // TCP relayed candidates are never suppressed, even when suppressRelayCandidates
                // is true.
                this.__tcpRelayedCandidates.add((ICETcpRelayedCandidate)candidate);
            }
            else
            {
                return false;
            }
        }

        // For example, a host candidate added while suppressPrivateCandidates is true lands in the
        // suppressed list and skips this block, so no pair is ever formed for it. The contains
        // checks rely on the candidate's equals.
        if (!(candidate instanceof ICEUdpPeerReflexiveCandidate) && !__suppressedHostCandidates.contains(candidate) && !__suppressedServerReflexiveCandidates.contains(candidate) && !__suppressedRelayedCandidates.contains(candidate))
        {
            // Generate all the candidate pairs for this new candidate.

            // foreach remote candidates
            for (ICECandidate remoteCandidate : getRemoteCandidates())
            {
                // Only compare candidates of the same address type.
                if ((LocalNetwork.getAddressType(candidate.getIPAddress()) == null) ? LocalNetwork.getAddressType(candidate.getIPAddress()) == LocalNetwork.getAddressType(remoteCandidate.getIPAddress()) : LocalNetwork.getAddressType(candidate.getIPAddress()).equals(LocalNetwork.getAddressType(remoteCandidate.getIPAddress())))
                {
                    // Pairs are always built with the local candidate first and the remote one
                    // second. Priority comes from the role argument, and every new pair starts
                    // Waiting, so the check list takes it up as a fresh check.
                    ICECandidatePair candidatePairToAdd = new ICECandidatePair(candidate, remoteCandidate);
                    candidatePairToAdd.assignPriority(role);
                    candidatePairToAdd.setState(ICECandidatePairState.Waiting);
                    getCheckList().addCandidatePair(candidatePairToAdd);
                }
            }
        }

        return true;
    }

    public boolean addRemoteCandidate(ICECandidate remoteCandidate)
    {
        // Remote candidates get no properties or callbacks here; they are only listed and paired.
        synchronized (_remoteCandidatesLock)
        {
            if (remoteCandidate instanceof ICEUdpHostCandidate)
            {
                this.__remoteHostCandidates.add((ICEUdpHostCandidate)(ICEUdpHostCandidate)remoteCandidate);
            }
            else if (remoteCandidate instanceof ICEUdpServerReflexiveCandidate)
            {
                this.__remoteServerReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)(ICEUdpServerReflexiveCandidate)remoteCandidate);
            }
            else if (remoteCandidate instanceof ICEUdpPeerReflexiveCandidate)
            {
                this.__remotePeerReflexiveCandidates.add((ICEUdpPeerReflexiveCandidate)(ICEUdpPeerReflexiveCandidate)remoteCandidate);
            }
            else if (remoteCandidate instanceof ICEUdpRelayedCandidate)
            {
                this.__remoteRelayedCandidates.add((ICEUdpRelayedCandidate)(ICEUdpRelayedCandidate)remoteCandidate);
            }
            else
            {
                return false;
            }
        }

        // Peer-reflexive remote candidates are listed but not paired here. They still pair with
        // local candidates added later, because addCandidate walks getRemoteCandidates, which
        // includes them. For example, a remote host candidate that arrives after two local
        // candidates of its address type yields two Waiting pairs; one of another address type
        // yields none.
        if (!(remoteCandidate instanceof ICEUdpPeerReflexiveCandidate))
        {
            // foreach local candidates
            for (ICECandidate candidate : getCandidates())
            {
                // Only compare candidates of the same address type.
                if ((LocalNetwork.getAddressType(candidate.getIPAddress()) == null) ? LocalNetwork.getAddressType(candidate.getIPAddress()) == LocalNetwork.getAddressType(remoteCandidate.getIPAddress()) : LocalNetwork.getAddressType(candidate.getIPAddress()).equals(LocalNetwork.getAddressType(remoteCandidate.getIPAddress())))
                {
                    ICECandidatePair candidatePairToAdd = new ICECandidatePair(candidate, remoteCandidate);
                    // Priority here uses the stored role from setRole, not a passed argument.
                    candidatePairToAdd.assignPriority(getRole());
                    candidatePairToAdd.setState(ICECandidatePairState.Waiting);
                    getCheckList().addCandidatePair(candidatePairToAdd);
                }
            }
        }

        return true;
    }

    private void checkForLiveness()
    {
        // While this method is running, skip the live stream check.
        try
        {
            // A second call while a check is running, or any call after the stream is marked dead,
            // returns without work. The finally still clears the flag on that path.
            if (_checkingForLiveness || _deadStream)
            {
                return;
            }
            _checkingForLiveness = true;

            // Silence is measured only after lockActiveCandidatePair, which also resets the
            // receive time, so the wait starts from the moment of locking.
            if (_activeCandidateLocked)
            {
                long elapsedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow()) - _lastReceivedTicks;
                // For example, with the default limit of 150,000,000 ticks, a last packet 20 s ago
                // gives 200,000,000 elapsed ticks. That marks the stream dead and logs 20000ms.
                if (elapsedTicks > _maxTickDifference)
                {
                    _deadStream = true;

                    if (Log.getIsDebugEnabled())
                    {
                        long elapsedMilliseconds = elapsedTicks / 10000;
                        Log.debug(StringExtensions.format("Dead stream detected. {0}ms elapsed since last received packet.", LongExtensions.toString(elapsedMilliseconds)));
                    }
                    // Only sending triggers this check, through sendingSomething. A component that
                    // neither sends nor receives is never declared dead.
                    getOnDeadComponent().invoke();
                }
            }
        }
        finally
        {
            _checkingForLiveness = false;
        }
    }
    
    public void close(String reason, final CallbackState callbackState) throws Exception
    {
        // Setting closing first makes sendRaw stop at once and copies the flag to every listed
        // candidate.
        setClosing(true);
        
        // The DTLS client, the DTLS server and the SCTP manager are each closed on their own. A
        // failure is logged, the field is still cleared, and close goes on to the next one.
        if (__dtlsClient != null)
        {
            try
            {
                __dtlsClient.close();
            }
            catch (Exception ex)
            {
                Log.warn("Could not close DTLS client.", ex);
            }
            
            __dtlsClient = null;
        }
        
        if (__dtlsServer != null)
        {
            try
            {
                __dtlsServer.close();
            }
            catch (Exception ex)
            {
                Log.warn("Could not close DTLS server.", ex);
            }
            
            __dtlsServer = null;
        }
        
        if (__sctpManager != null)
        {
            try
            {
                __sctpManager.close();
            }
            catch (Exception ex)
            {
                Log.warn("Could not close SCTP association.", ex);
            }
            
            __sctpManager = null;
        }

        // With nominated pairs, host sockets close only after every pair's keep-alive stop has
        // called back. The caller's callbackState rides inside each stop request and reaches
        // closeHostCandidates through closeStopKeepAliveComplete.
        ICECandidatePair[] nominatedCandidatePairs = getNominatedCandidatePairs();
        // For example, three nominated pairs set the count to 3, and the third callback brings it
        // to 0 and closes the sockets.
        _closeRemaining = ArrayExtensions.getLength(nominatedCandidatePairs);

        if (_closeRemaining > 0)
        {
            for (ICECandidatePair candidatePair : nominatedCandidatePairs)
            {
                final ICEComponent component = this;
                candidatePair.stopKeepAlive(new CallbackState(new SingleAction<Object>()
                        {
                            @Override
                            public void invoke(Object closeCallbackState)
                            {
                                try
                                {
                                    component.closeStopKeepAliveComplete(closeCallbackState);
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                        }, callbackState));
            }
        }
        else
        {
            // With no nominated pairs there is nothing to wait for, so the sockets close at once
            // on this thread.
            closeHostCandidates(callbackState);
        }
    }

    /**
     * Runs after the keep-alives end. It closes relay and host sockets, then runs the caller's
     * callback once; host sockets that fail to close are ignored.
     */
    private void closeHostCandidates(CallbackState callbackState)
    {
        for (ICECandidate candidate : getCandidates())
        {
            // The TCP relayed candidates' connections to their TURN servers close too.
            if (candidate instanceof ICETcpRelayedCandidate)
            {
                ((ICETcpRelayedCandidate)candidate).getMessageBroker().getSocket().close();
            }
        }
        // Suppressed host candidates have sockets too, which their relayed candidates may use.
        ArrayList<ICEUdpHostCandidate> hostCandidates = new ArrayList<ICEUdpHostCandidate>(__suppressedHostCandidates);
        // The list is copied first, so that suppressed and listed host candidates are closed in
        // one pass.
        for (ICEUdpHostCandidate candidate : getHostCandidates())
        {
            hostCandidates.add(candidate);
        }
        for (ICEUdpHostCandidate candidate : hostCandidates)
        {
            try
            {
                // A host candidate without a real socket is closed through its virtual socket
                // instead.
                if (candidate.getSocket() != null)
                {
                    candidate.getSocket().close();
                }
                else
                {
                    candidate.getVirtualSocket().close();
                }
            }
            catch (Exception ex)
            {
            }
        }

        // A null callbackState is allowed and skips the notification.
        if (callbackState != null)
        {
            callbackState.execute();
        }
    }

    private void closeStopKeepAliveComplete(Object callbackState)
    {
        // The decrement and the test share one lock, so only the callback that reaches zero closes
        // the sockets. The argument is the CallbackState that close passed through each stop
        // request.
        synchronized (_closeLock)
        {
            _closeRemaining--;
            if (_closeRemaining > 0)
            {
                return;
            }
        }
        
        closeHostCandidates((CallbackState)callbackState);
    }

    private void doDtls(ManagedThread thread) throws Exception
    {
        // Runs on the background thread from startDtls. loopEnd and onDTLSFinished run after both
        // success and failure, but the early return for an SCTP association already under way
        // reaches neither.
        thread.loopBegin();
        try
        {
            // The offered profile ids keep the order of __encryptionModes, as set by
            // initializeDtls.
            int[] srtpProtectionProfiles = new int[ArrayExtensions.getLength(__encryptionModes)];
            for (int i = 0; i < ArrayExtensions.getLength(__encryptionModes); i++)
            {
                srtpProtectionProfiles[i] = getSrtpProtectionProfile(__encryptionModes[i]);
            }
            // The server or client created here stays in its field, where processDTLSData,
            // receiveDTLSData, encryptAndSendWithDTLS and close find it.
            if (__dtlsIsServer)
            {
                __dtlsServer = new DTLSServer(__localCertificate, getDtlsRemoteFingerprintAlgorithm(), getDtlsRemoteFingerprint(), getProtocol());
                // Only Rtp streams offer SRTP profiles. Sctp streams carry their data inside DTLS
                // instead.
                if (getProtocol() == null ? getProtocol() == StreamProtocol.Rtp : getProtocol().equals(StreamProtocol.Rtp))
                {
                    __dtlsServer.setSupportedSrtpProtectionProfiles(srtpProtectionProfiles);
                }
            }
            else
            {
                __dtlsClient = new DTLSClient(__localCertificate, getDtlsRemoteFingerprintAlgorithm(), getDtlsRemoteFingerprint(), getProtocol());
                if (getProtocol() == null ? getProtocol() == StreamProtocol.Rtp : getProtocol().equals(StreamProtocol.Rtp))
                {
                    __dtlsClient.setSupportedSrtpProtectionProfiles(srtpProtectionProfiles);
                }
            }
            
            // For Sctp, the manager is built before the handshake, so decrypted packets that
            // arrive through processSCTPPacket right after it find somewhere to go.
            if (getProtocol() == null ? getProtocol() == StreamProtocol.Sctp : getProtocol().equals(StreamProtocol.Sctp))
            {
                synchronized (__sctpStateLock)
                {
                    // Claiming the SCTP state under its lock keeps a second run from building a
                    // second manager. If the state is not Inactive, this run returns before any
                    // handshake.
                    if (!((__sctpState == null) ? __sctpState == ICESctpInitializationState.Inactive : __sctpState.equals(ICESctpInitializationState.Inactive)))
                    {
                        return;
                    }
                    else
                    {
                        __sctpState = ICESctpInitializationState.Running;
                    }
                }
                
                // The SCTP side takes the DTLS role. After the handshake, only the SCTP client
                // side initiates the association.
                __sctpIsServer = __dtlsIsServer;
                
                final ICEComponent sctpComponent = this;
                final ICEComponent failureComponent = this;
                final EmptyAction successCallback = new EmptyAction()
                {
                    @Override
                    public void invoke()
                    {
                        try
                        {
                            sctpComponent.sctpInitializationSuccess();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                };
                final EmptyAction failureCallback = new EmptyAction()
                {
                    public void invoke()
                    {
                        try
                        {
                            failureComponent.sctpInitializationFailure();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                };
                
                // The success and failure callbacks set __sctpState and raise onSCTPFinished.
                // Exceptions in them are swallowed, so they never reach the manager.
                __sctpManager = new ICESctpManager(this, getSctpChannelCount(), getSctpChannelCount(), 128 * 1024, successCallback, failureCallback);
                __sctpManager._sctpIsServer = __sctpIsServer;
                
                final ICEComponent messageComponent = this;
                // Messages that the manager assembles are passed on to onSCTPMessage with their
                // endpoint number.
                __sctpManager.setOnSCTPMessage(new DoubleAction<SCTPMessage, Integer>()
                {
                    @Override
                    public void invoke(SCTPMessage message, Integer endPoint)
                    {
                        try
                        {
                            messageComponent.processSCTPMessage(message, endPoint);
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                });
                
                __sctpManager.open();
            }
            
            Log.debug("Starting DTLS key exchange.");
            int selectedSrtpProtectionProfile = 0;
            byte[] keyingMaterial = null;
            if (__dtlsIsServer)
            {
                Log.debug("Accepting DTLS client connection.");
                
                // Application data that the server decrypts goes to processSCTPPacket, which
                // refreshes the receive time before it hands the data to the manager.
                if (getProtocol() == null ? getProtocol() == StreamProtocol.Sctp : getProtocol().equals(StreamProtocol.Sctp))
                {
                    final ICEComponent sctpReceiveComponent = this;
                    __dtlsServer.setSctpReceiveCallback(new DoubleAction<byte[],IntegerHolder>()
                    {
                        
                        @Override
                        public void invoke(byte[] decryptedBytes, IntegerHolder len)
                        {
                            try
                            {
                                sctpReceiveComponent.processSCTPPacket(decryptedBytes, len);
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    });
                    
                }
                
                final ICEComponent sendComponent = this;
                // open reports the handshake result, and the keying material is read right after
                // it. Outgoing records pass through sendDTLS, which lets the server keep its
                // finished flight for a resend.
                boolean acceptSuccess = __dtlsServer.open(new SingleAction<byte[]>()
                    {
                        @Override
                        public void invoke(byte[] data)
                        {
                            try
                            {
                                sendComponent.sendDTLS(data);
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    });

                // The selected profile and the keying material are read only for Rtp. For Sctp,
                // both keep their starting values of 0 and null.
                if (acceptSuccess)
                {
                    Log.debug("Accepted DTLS client connection.");
                    
                    if (getProtocol() == null ? getProtocol() == StreamProtocol.Rtp : getProtocol().equals(StreamProtocol.Rtp))
                    {
                        selectedSrtpProtectionProfile = __dtlsServer.getSelectedSrtpProtectionProfile();
                        keyingMaterial = __dtlsServer.getKeyingMaterial();
                    }
                }
                else
                {
                    // A failed handshake throws into the catch below, which marks both DTLS and
                    // SCTP as Failed.
                    throw new Exception("Could not accept DTLS client connection.");
                }
            }
            else
            {
                Log.debug("Connecting to DTLS server.");
                
                if (getProtocol() == null ? getProtocol() == StreamProtocol.Sctp : getProtocol().equals(StreamProtocol.Sctp))
                {
                    final ICEComponent sctpReceiveComponent = this;
                    __dtlsClient.setSctpReceiveCallback(new DoubleAction<byte[],IntegerHolder>()
                        {
                            
                            @Override
                            public void invoke(byte[] decryptedBytes, IntegerHolder len)
                            {
                                try
                                {
                                    sctpReceiveComponent.processSCTPPacket(decryptedBytes, len);
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                        });
                }
                
                final ICEComponent sendComponent = this;
                // The client's outgoing records also pass through sendDTLS, but only the server
                // branch there looks inside them.
                boolean connectSuccess = __dtlsClient.open(new SingleAction<byte[]>()
                    {
                        @Override
                        public void invoke(byte[] data)
                        {
                            try
                            {
                                sendComponent.sendDTLS(data);
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    });

                if (connectSuccess)
                {
                    Log.debug("Connected to DTLS server.");
                    
                    if (getProtocol() == null ? getProtocol() == StreamProtocol.Rtp : getProtocol().equals(StreamProtocol.Rtp))
                    {
                        selectedSrtpProtectionProfile = __dtlsClient.getSelectedSrtpProtectionProfile();
                        keyingMaterial = __dtlsClient.getKeyingMaterial();
                    }
                }
                else
                {
                    throw new Exception("Could not connect to DTLS server.");
                }
            }

            
            if (Log.getIsDebugEnabled())
            {
                Log.debug("Completed DTLS key exchange.");
            }

            if (getProtocol() == null ? getProtocol() == StreamProtocol.Rtp : getProtocol().equals(StreamProtocol.Rtp))
            {
                // The keying material is read as a 16-byte client key, a 16-byte server key, a
                // 14-byte client salt and a 14-byte server salt, 60 bytes in all. Each side
                // encrypts with its own key and salt and decrypts with the peer's.
                EncryptionMode encryptionMode = getEncryptionMode(selectedSrtpProtectionProfile);
                ByteInputStream mem = new ByteInputStream(keyingMaterial);
                byte[] clientRtpKey = NetworkBuffer.readStream(16, mem);
                byte[] serverRtpKey = NetworkBuffer.readStream(16, mem);
                byte[] clientRtpSalt = NetworkBuffer.readStream(14, mem);
                byte[] serverRtpSalt = NetworkBuffer.readStream(14, mem);
                final byte[] localRtpKey;
                final byte[] localRtpSalt;
                final byte[] remoteRtpKey;
                final byte[] remoteRtpSalt;
                // For example, as server the local key and salt are bytes 16–31 and 46–59, and the
                // remote key and salt are bytes 0–15 and 32–45.
                if (__dtlsIsServer)
                {
                    localRtpKey = serverRtpKey;
                    localRtpSalt = serverRtpSalt;
                    remoteRtpKey = clientRtpKey;
                    remoteRtpSalt = clientRtpSalt;
                }
                else
                {
                    localRtpKey = clientRtpKey;
                    localRtpSalt = clientRtpSalt;
                    remoteRtpKey = serverRtpKey;
                    remoteRtpSalt = serverRtpSalt;
                }

                // Listeners learn the mode before the Encryptor is published. processRTPData
                // starts decrypting as soon as the Encryptor is set.
                getOnDTLSEncryptionMode().invoke(encryptionMode);
                
                setEncryptor(new Encryptor(getProtocol(), encryptionMode, localRtpKey, localRtpSalt, remoteRtpKey, remoteRtpSalt));
            }

            // Finished is set only after the Encryptor exists, so for Rtp a Finished state means
            // the keys are in place.
            synchronized (__dtlsStateLock)
            {
                __dtlsState = ICEDtlsHandshakeState.Finished;
            }
            
            if (getProtocol() == null ? getProtocol() == StreamProtocol.Sctp : getProtocol().equals(StreamProtocol.Sctp))
            {
                // Only the SCTP client starts the association. The server waits for the peer's
                // initiation to arrive through processSCTPPacket.
                if (!__sctpIsServer)
                {
                    __sctpManager.initiate();
                }
            }
        }
        catch (Exception ex)
        {
            // Errors after the component is marked completed are not logged, but both states are
            // still set to Failed.
            if (!this.getCompleted())
            {
                Log.error("DTLS key exchange failed.", ex);
            }
            synchronized (__dtlsStateLock)
            {
                __dtlsState = ICEDtlsHandshakeState.Failed;
                // SCTP cannot start without DTLS, so its state fails together with the handshake.
                __sctpState = ICESctpInitializationState.Failed;
            }
        }
        
        // Raised once the states are settled, on the success path and the failure path alike.
        getOnDTLSFinished().invoke();
        thread.loopEnd();
    }
    
    

    void encryptAndSendWithDTLS(byte[] packet) throws Exception
    {
        // Null is rejected before any DTLS object is touched. The server is used when both exist,
        // and with neither the packet is logged and dropped.
        if (packet == null)
        {
            throw new Exception("Cannot encrypt a null packet.");
        }
        
        if (__dtlsServer != null)
        {
            __dtlsServer.send(packet);
        }
        else if (__dtlsClient != null)
        {
            __dtlsClient.send(packet);
        }
        else
        {
            Log.error("No DTLS entity is available to send SCTP messages");
        }
    }

    //
    // Helpers
    //

    private ICECandidatePair findMatchingCandidatePair(ICECandidatePair pair)
    {
        // Returns the check list's own instance that equals the probe, so a candidate updates the
        // stored pair rather than its copy. Returns null when nothing matches.
        for (ICECandidatePair checkListPair : getCheckList().getCandidatePairs())
        {
            if (pair.equals(checkListPair))
            {
                return checkListPair;
            }
        }
        return null;
    }

    private ICECandidate findMatchingLocalCandidate(String ipAddress, int port)
    {
        // Handed to the check list. Candidates reach it through the lookup hook set in
        // setCandidateCallbacks.
        return getCheckList().findMatchingLocalCandidate(ipAddress, port);
    }

    public ICECandidatePair getActiveCandidatePair()
    {
        // Until the pair is locked, each call selects again from the current nominated pairs and
        // returns the result without storing it, so the answer can change as nominations arrive.
        // After locking, the stored field is read without the lock.
        if (!_activeCandidateLocked)
        {
            synchronized (_activeCandidateLock)
            {
                // Double check the lock to see if it needs to be locked.
                if (!_activeCandidateLocked)
                {
                    return selectActiveCandidatePair();
                }
            }
        }
        return __activeCandidatePair;
    }

    public ICECandidate[] getCandidates()
    {
        // Takes a snapshot under the lock in this order: host, server reflexive, UDP relayed, TCP
        // relayed, peer reflexive. Suppressed candidates are left out, and later changes to the
        // lists do not affect the returned array.
        ArrayList<ICECandidate> candList = new ArrayList<ICECandidate>();
        synchronized (_candidatesLock)
        {
            for (ICEUdpHostCandidate c : __hostCandidates)
            {
                candList.add(c);
            }
            for (ICEUdpServerReflexiveCandidate c : __serverReflexiveCandidates)
            {
                candList.add(c);
            }
            for (ICEUdpRelayedCandidate c : __relayedCandidates)
            {
                candList.add(c);
            }
            candList.addAll(__tcpRelayedCandidates);
            for (ICEUdpPeerReflexiveCandidate c : __peerReflexiveCandidates)
            {
                candList.add(c);
            }
        }
        return candList.toArray(new ICECandidate[0]);
    }

    public ICECandidatePair[] getNominatedCandidatePairs()
    {
        // Filters the valid list on its nominated flag and keeps the valid list's order.
        // selectActiveCandidatePair relies on that order to break ties.
        ArrayList<ICECandidatePair> nominatedCandidatePairs = new ArrayList<ICECandidatePair>();
        for (ICECandidatePair candidatePair : getValidList().getCandidatePairs())
        {
            if (candidatePair.getNominated())
            {
                nominatedCandidatePairs.add(candidatePair);
            }
        }
        return nominatedCandidatePairs.toArray(new ICECandidatePair[0]);
    }

    public boolean getHasNominated()
    {
        // The same test as getNominatedCandidatePairs, but it stops at the first hit and builds no
        // array.
        for (ICECandidatePair candidatePair : getValidList().getCandidatePairs())
        {
            if (candidatePair.getNominated())
            {
                return true;
            }
        }
        return false;
    }

    public boolean getHasValid()
    {
        return ArrayExtensions.getLength(getValidList().getCandidatePairs()) > 0;
    }

    public ICEUdpHostCandidate[] getHostCandidates()
    {
        synchronized (_candidatesLock)
        {
            // Each per-kind getter returns a fresh array, copied under the lock that matches the
            // list.
            return __hostCandidates.toArray(new ICEUdpHostCandidate[0]);
        }
    }

    public ICEUdpHostCandidate[] getHostRemoteCandidates()
    {
        synchronized (_remoteCandidatesLock)
        {
            return __remoteHostCandidates.toArray(new ICEUdpHostCandidate[0]);
        }
    }

    public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveCandidates()
    {
        synchronized (_candidatesLock)
        {
            return __peerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]);
        }
    }

    public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveRemoteCandidates()
    {
        synchronized (_remoteCandidatesLock)
        {
            return __remotePeerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]);
        }
    }

    public ICEUdpRelayedCandidate[] getRelayedCandidates()
    {
        synchronized (_candidatesLock)
        {
            return __relayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
        }
    }

    public ICEUdpRelayedCandidate[] getRelayedRemoteCandidates()
    {
        synchronized (_remoteCandidatesLock)
        {
            return __remoteRelayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
        }
    }

    public ICECandidate[] getRemoteCandidates()
    {
        // The order is host, server reflexive, relayed, peer reflexive. addCandidate pairs a new
        // local candidate with all of these, peer reflexive included.
        ArrayList<ICECandidate> candList = new ArrayList<ICECandidate>();
        synchronized (_remoteCandidatesLock)
        {
            for (ICEUdpHostCandidate c : __remoteHostCandidates)
            {
                candList.add(c);
            }
            for (ICEUdpServerReflexiveCandidate c : __remoteServerReflexiveCandidates)
            {
                candList.add(c);
            }
            for (ICEUdpRelayedCandidate c : __remoteRelayedCandidates)
            {
                candList.add(c);
            }
            for (ICEUdpPeerReflexiveCandidate c : __remotePeerReflexiveCandidates)
            {
                candList.add(c);
            }

        }
        return candList.toArray(new ICECandidate[0]);
    }

    public ICEUdpServerReflexiveCandidate[] getServerReflexiveCandidates()
    {
        synchronized (_candidatesLock)
        {
            return __serverReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
        }
    }

    public ICEUdpServerReflexiveCandidate[] getServerReflexiveRemoteCandidates()
    {
        synchronized (_remoteCandidatesLock)
        {
            return __remoteServerReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
        }
    }

    public void initializeDtls(EncryptionRole role, ICEAgentRole iceRole, EncryptionMode[] encryptionModes, Certificate localCertificate)
    {
        // A role other than Active or Passive leaves __dtlsIsServer as it was, which is false by
        // default. The modes and certificate stored here are what doDtls reads, so this must run
        // before startDtls.
        if ((role == null) ? role == EncryptionRole.Active : role.equals(EncryptionRole.Active))
        {
            __dtlsIsServer = false;
        }
        else if ((role == null) ? role == EncryptionRole.Passive : role.equals(EncryptionRole.Passive))
        {
            __dtlsIsServer = true;
        }
        this.__encryptionModes = encryptionModes;
        this.__localCertificate = localCertificate;
    }

    public void lockActiveCandidatePair()
    {
        // Selection, the baseline receive time and the locked flag are set together under the
        // lock. getActiveCandidatePair's second check therefore sees either the unlocked state or
        // the final pair.
        synchronized (_activeCandidateLock)
        {
            __activeCandidatePair = selectActiveCandidatePair();
            _lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
            _activeCandidateLocked = true;
        }
        Log.debugFormat("Locked active candidate pair {0} for {1} stream.", new String[] { __activeCandidatePair.toString(), getSdpMediaType() });
    }

    private void processData(byte[] data, ICECandidate localCandidate, TransportAddress destinationAddress) throws Exception
    {
        // For Sctp streams every packet is treated as DTLS. Otherwise a first byte from 20 through
        // 63 goes to DTLS, and anything else, empty packets included, goes to RTP/RTCP decryption.
        // For example, a first byte of 0x80 is -128 as a signed Java byte, so it falls outside the
        // range and goes to RTP.
        if (getProtocol() == null ? getProtocol() == StreamProtocol.Sctp : getProtocol().equals(StreamProtocol.Sctp))
        {
            this.processDTLSData(data, localCandidate, destinationAddress);
        }
        else if (ArrayExtensions.getLength(data) > 0 && data[0] >= 20 && data[0] <= 63)
        {
            this.processDTLSData(data, localCandidate, destinationAddress);
        }
        else
        {
            this.processRTPData(data, localCandidate, destinationAddress);
        }
    }

    private void processDTLSData(byte[] data, ICECandidate localCandidate, TransportAddress destinationAddress) throws Exception
    {
        // Receipt is recorded before parsing, so even a DTLS datagram that cannot be processed
        // keeps the stream alive.
        this.receivedSomething();
        try
        {
            // The client receives the raw datagram. The server splits it into records so that it
            // can react to each Change Cipher Spec.
            if (__dtlsClient != null)
            {
                __dtlsClient.receive(data);
            }
            else if (__dtlsServer != null)
            {
                DTLSMessage[] msgs = DTLSMessage.parseMultiple(data);
                for (DTLSMessage msg : msgs)
                {
                    byte[] lastDTLSFinishedFlight = this._lastDtlsFinishedFlight;
                    // When a Change Cipher Spec arrives and the server has stored its final
                    // flight, that flight is sent again before the record is handed to the server.
                    if (msg.getContentType() == DTLSContentType.getChangeCipherSpec() && lastDTLSFinishedFlight != null)
                    {
                        sendRaw(lastDTLSFinishedFlight);
                    }
                    __dtlsServer.receive(msg.getRaw());
                }
            }
        }
        catch (Exception ex)
        {
            // Failures are logged for each datagram and never reach the candidate.
            Log.warn(StringExtensions.format("Could not process DTLS packet from {0}.", destinationAddress.toString()), ex);
        }
    }
    
    private void processLearnedCandidate(ICECandidate candidate) throws Exception
    {
        // A learned candidate goes through the same path as a gathered one and uses the stored
        // role for its pairs.
        this.addCandidate(candidate, this.getRole());
    }

    private void processNominatedPairFound() throws Exception
    {
        // Every nominated-pair callback lands here. startDtls's state check lets only the first
        // one start a handshake.
        if (this.getUseDtls())
        {
            this.startDtls();
        }
    }

    private void processRelayFailure(ICECandidatePair candidatePair)
    {
        // Relay failures on any pair other than the active one are ignored. Before locking, the
        // active pair is the current best nominated pair.
        if ((candidatePair == null) ? candidatePair == getActiveCandidatePair() : candidatePair.equals(getActiveCandidatePair()))
        {
            getOnRelayFailure().invoke();
        }
    }

    private void processRTPData(byte[] data, ICECandidate localCandidate, TransportAddress destinationAddress) throws Exception
    {
        this.receivedSomething();
        // Every packet is tried as RTP first. Only when that returns null is it tried as RTCP, and
        // a null RTCP result is dropped without a log.
        if (this.getEncryptor() != null)
        {
            try
            {
                RTPPacket rtpPacket = this.getEncryptor().decryptRTP(data);
                if (rtpPacket == null)
                {
                    RTCPPacket[] rtcpPackets = this.getEncryptor().decryptRTCP(data);
                    if (rtcpPackets != null)
                    {
                        // An empty RTCP array is logged as a parse failure instead of being
                        // delivered.
                        if (ArrayExtensions.getLength(rtcpPackets) == 0)
                        {
                            Log.warnFormat("Could not parse RTCP packets from {0}.", new String[] { destinationAddress.toString() });
                        }
                        else
                        {
                            this.getOnRTCPPackets().invoke(rtcpPackets, localCandidate, destinationAddress);
                        }
                    }
                }
                else
                {
                    this.getOnRTPPacket().invoke(rtpPacket, localCandidate, destinationAddress);
                }
            }
            catch (Exception ex)
            {
                Log.warn(StringExtensions.format("Could not decrypt data from {0}.", destinationAddress.toString()), ex);
            }
        }
    }

    private void processSCTPMessage(SCTPMessage message, int endPoint)
    {
        this.getOnSCTPMessage().invoke(message, endPoint);
    }

    void processSCTPPacket(byte[] decryptedBytes, IntegerHolder len) throws Exception
    {
        this.receivedSomething();
        // Packets that arrive before the manager exists, or after close has cleared it, are
        // dropped once the receive time is updated.
        if (__sctpManager != null)
        {
            try
            {
                __sctpManager.processIncomingSCTPPacket(decryptedBytes, len.getValue());
            }
            catch (Exception ex)
            {
                Log.error("Could not process SCTP packet.", ex);
            }
        }
    }

    private void processSendData(byte[] buffer, TransportAddress destinationAddress, TransportAddress relayDestinationAddress)
    {
        // Each send notification from a candidate, whether data, request or response, ends in
        // sendingSomething, which runs the liveness check.
        raiseSendData();
    }

    private void processSendRequest(ICESendRequestArgs args)
    {
        raiseSendRequest();
    }

    private void processSendResponse(ICESendResponseArgs args)
    {
        raiseSendResponse();
    }

    private void processSTUNMessage(STUNMessage stunMessage, ICECandidate localCandidate, TransportAddress destinationAddress)
    {
        this.raiseSTUNMessage(stunMessage, localCandidate, destinationAddress);
    }

    private void processValidPairFound(ICECandidatePair candidatePair)
    {
        // Valid pairs that candidates report are added to the valid list, where their nomination
        // is read later.
        getValidList().addCandidatePair(candidatePair);
    }

    void raiseSendData()
    {
        this.sendingSomething();
    }

    void raiseSendRequest()
    {
        this.sendingSomething();
    }

    void raiseSendResponse()
    {
        this.sendingSomething();
    }

    void raiseSTUNMessage(STUNMessage stunMessage, ICECandidate localCandidate, TransportAddress destinationAddress)
    {
        // A STUN message counts as received traffic for the liveness check before listeners see
        // it.
        this.receivedSomething();

        this.getOnSTUNMessage().invoke(stunMessage, localCandidate, destinationAddress);
    }

    private void receivedSomething()
    {
        this._lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
    }

    private void receiveDTLSData(byte[] dtlsPayload)
    {
        // Unlike processDTLSData, this picks the DTLS entity by role and passes the payload whole.
        // If that entity does not exist yet, the payload is dropped.
        if (this.__dtlsIsServer)
        {
            if (this.__dtlsServer != null)
            {
                this.__dtlsServer.receive(dtlsPayload);
            }
        }
        else
        {
            if (this.__dtlsClient != null)
            {
                this.__dtlsClient.receive(dtlsPayload);
            }
        }
    }

    public void removeCandidate(ICECandidate candidate)
    {
        // Only the four UDP lists are searched, so TCP relayed and suppressed candidates stay.
        // Pairs already in the check list are not removed.
        synchronized (_candidatesLock)
        {
            if (candidate instanceof ICEUdpHostCandidate)
            {
                this.__hostCandidates.remove((ICEUdpHostCandidate)(ICEUdpHostCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpServerReflexiveCandidate)
            {
                this.__serverReflexiveCandidates.remove((ICEUdpServerReflexiveCandidate)(ICEUdpServerReflexiveCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
            {
                this.__peerReflexiveCandidates.remove((ICEUdpPeerReflexiveCandidate)(ICEUdpPeerReflexiveCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpRelayedCandidate)
            {
                this.__relayedCandidates.remove((ICEUdpRelayedCandidate)(ICEUdpRelayedCandidate)candidate);
            }
        }
    }

    public void removeRemoteCandidate(ICECandidate remoteCandidate)
    {
        // Removal only edits the lists. Pairs formed earlier with this candidate stay in the check
        // list.
        synchronized (_remoteCandidatesLock)
        {
            if (remoteCandidate instanceof ICEUdpHostCandidate)
            {
                this.__remoteHostCandidates.remove((ICEUdpHostCandidate)(ICEUdpHostCandidate)remoteCandidate);
            }
            else if (remoteCandidate instanceof ICEUdpServerReflexiveCandidate)
            {
                this.__remoteServerReflexiveCandidates.remove((ICEUdpServerReflexiveCandidate)(ICEUdpServerReflexiveCandidate)remoteCandidate);
            }
            else if (remoteCandidate instanceof ICEUdpPeerReflexiveCandidate)
            {
                this.__remotePeerReflexiveCandidates.remove((ICEUdpPeerReflexiveCandidate)(ICEUdpPeerReflexiveCandidate)remoteCandidate);
            }
            else if (remoteCandidate instanceof ICEUdpRelayedCandidate)
            {
                this.__remoteRelayedCandidates.remove((ICEUdpRelayedCandidate)(ICEUdpRelayedCandidate)remoteCandidate);
            }
        }
    }

    private void sctpInitializationFailure()
    {
        // The state is written under the SCTP lock before listeners are told, so they read the
        // final state.
        synchronized (__sctpStateLock)
        {
            __sctpState = ICESctpInitializationState.Failed;
        }
        getOnSCTPFinished().invoke();
    }

    private void sctpInitializationSuccess()
    {
        synchronized (__sctpStateLock)
        {
            __sctpState = ICESctpInitializationState.Finished;
        }
        getOnSCTPFinished().invoke();
    }

    private ICECandidatePair selectActiveCandidatePair()
    {
        // Select the active candidate pair based on priority.
        ICECandidatePair[] nominatedCandidatePairs = this.getNominatedCandidatePairs();
        // Returns null while nothing is nominated. In that case sendRaw does not send and returns
        // -1.
        if (ArrayExtensions.getLength(nominatedCandidatePairs) == 0)
        {
            return null;
        }
        ICECandidatePair selectedCandidatePair = nominatedCandidatePairs[0];
        if (ArrayExtensions.getLength(nominatedCandidatePairs) > 1)
        {
            for (int i = 1; i < ArrayExtensions.getLength(nominatedCandidatePairs); i++)
            {
                ICECandidatePair candidatePair = nominatedCandidatePairs[i];
                // The strict greater-than keeps the earliest pair on a tie. For example,
                // priorities 5, 9, 9 select the second pair.
                if (candidatePair.getPriority() > selectedCandidatePair.getPriority())
                {
                    selectedCandidatePair = candidatePair;
                }
            }
        }
        return selectedCandidatePair;
    }

    private void sendDTLS(byte[] data) throws Exception
    {
        // Only the server keeps its outgoing Change Cipher Spec and the handshake record after it.
        // The data is sent unchanged either way.
        if (__dtlsServer != null)
        {
            DTLSMessage[] msgs = DTLSMessage.parseMultiple(data);
            for (DTLSMessage msg : msgs)
            {
                // The record right after a Change Cipher Spec is saved, joined behind it, as the
                // last finished flight if it is a handshake record. The flag clears either way.
                if (_nextMessageDtlsFinished)
                {
                    byte[] dtlsFinished = msg.getContentType() == DTLSContentType.getHandshake() ? msg.getRaw() : null;
                    if (dtlsFinished != null)
                    {
                        // For example, a 14-byte Change Cipher Spec and a 61-byte handshake record
                        // make a 75-byte flight, with the handshake record starting at offset 14.
                        byte[] lastDTLSFinishedFlight = new byte[ArrayExtensions.getLength(_lastDtlsChangeCipherSpec) + ArrayExtensions.getLength(dtlsFinished)];
                        BitAssistant.copy(_lastDtlsChangeCipherSpec, 0, lastDTLSFinishedFlight, 0, ArrayExtensions.getLength(_lastDtlsChangeCipherSpec));
                        BitAssistant.copy(dtlsFinished, 0, lastDTLSFinishedFlight, ArrayExtensions.getLength(_lastDtlsChangeCipherSpec), ArrayExtensions.getLength(dtlsFinished));
                        this._lastDtlsFinishedFlight = lastDTLSFinishedFlight;
                    }
                    this._nextMessageDtlsFinished = false;
                }

                byte[] dtlsChangeCipherSpec = msg.getContentType() == DTLSContentType.getChangeCipherSpec() ? msg.getRaw() : null;
                if (dtlsChangeCipherSpec != null)
                {
                    this._nextMessageDtlsFinished = true;
                    // A flight of more than two records that holds a Change Cipher Spec is only
                    // logged. The capture still keeps just the record right after that Change
                    // Cipher Spec.
                    if (ArrayExtensions.getLength(msgs) > 2)
                    {
                        Log.warn("Outgoing DTLS flight with a Change Cipher Spec message contains more than two messages.");
                    }
                    this._lastDtlsChangeCipherSpec = dtlsChangeCipherSpec;
                }
                else
                {
                    this._nextMessageDtlsFinished = false;
                }
            }
        }
        this.sendRaw(data);
    }

    private void sendingSomething()
    {
        this.checkForLiveness();
    }

    public int sendRaw(byte[] data) throws Exception
    {
        // Returns -1 without sending while closing or while no pair is nominated. A -1 from the
        // broker throws instead, which tells a caller that the socket is closed rather than that
        // there was no pair to send on.
        if (!this.getClosing())
        {
            ICECandidatePair activeCandidatePair = this.getActiveCandidatePair();
            if (activeCandidatePair != null)
            {
                TransportAddress relayAddress = null;
                // For relayed local candidates, the broker gets the relay server's address; for
                // other kinds it gets null.
                if (activeCandidatePair.getLocalCandidate() instanceof ICEUdpRelayedCandidate || activeCandidatePair.getLocalCandidate() instanceof ICETcpRelayedCandidate)
                {
                    relayAddress = activeCandidatePair.getLocalCandidate().getServerAddress();
                }
                activeCandidatePair.notifyDataSent();
                
                int bytesSent = activeCandidatePair.getLocalCandidate().getMessageBroker().sendData(data, activeCandidatePair.getRemoteCandidate(), relayAddress);
                if (bytesSent == -1)
                {
                    throw new Exception("Socket closed.");
                }
                else
                {
                    return bytesSent;
                }
            }
        }
        return -1;
    }

    void sendSCTP(SendSCTPArgs sendArgs) throws Exception
    {
        // Sends through the manager built in doDtls, which is null before that and after close.
        this.__sctpManager.sendData(sendArgs);
    }

    private void setCandidateCallbacks(ICECandidate[] candidates) throws Exception
    {
        // A null array is ignored.
        if (candidates != null)
        {
            for (ICECandidate candidate : candidates)
            {
                setCandidateCallbacks(candidate);
            }
        }
    }

    private void setCandidateCallbacks(ICECandidate candidate) throws Exception
    {
        // Each hook wraps a method of this component and swallows its exceptions, so a failure
        // here never reaches the candidate. The two lookup hooks return null on failure.
        final ICEComponent matchComponent = this;
        candidate.setFindMatchingLocalCandidate(new DoubleFunction<String, Integer, ICECandidate>()
            {
                @Override
                public ICECandidate invoke(String ipAddress, Integer port)
                {
                    try
                    {
                        return matchComponent.findMatchingLocalCandidate(ipAddress, port);
                    }
                    catch (Exception ex)
                    {
                        return null;
                    }
                }
            });

        final ICEComponent pairComponent = this;
        candidate.setFindMatchingCandidatePair(new SingleFunction<ICECandidatePair, ICECandidatePair>()
            {
                @Override
                public ICECandidatePair invoke(ICECandidatePair candidatePair)
                {
                    try
                    {
                        return pairComponent.findMatchingCandidatePair(candidatePair);
                    }
                    catch (Exception ex)
                    {
                        return null;
                    }
                }
            });

        final ICEComponent validPairComponent = this;
        // Valid pairs go to the valid list, and nominated pairs may start DTLS.
        candidate.setOnValidPairFound(new SingleAction<ICECandidatePair>()
            {
                @Override
                public void invoke(ICECandidatePair validCandidatePair)
                {
                    try
                    {
                        validPairComponent.processValidPairFound(validCandidatePair);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });
        final ICEComponent nominatedComponent = this;
        candidate.setOnNominatedPairFound(new EmptyAction()
            {
                @Override
                public void invoke()
                {
                    try
                    {
                        nominatedComponent.processNominatedPairFound();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });

        final ICEComponent relayComponent = this;
        candidate.setOnRelayFailure(new SingleAction<ICECandidatePair>()
            {
                @Override
                public void invoke(ICECandidatePair candidatePair)
                {
                    try
                    {
                        relayComponent.processRelayFailure(candidatePair);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });

        final ICEComponent sendRequestComponent = this;
        candidate.setOnSendRequest(new SingleAction<ICESendRequestArgs>()
            {
                @Override
                public void invoke(ICESendRequestArgs args)
                {
                    try
                    {
                        sendRequestComponent.processSendRequest(args);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });

        final ICEComponent sendResponseComponent = this;
        candidate.setOnSendResponse(new SingleAction<ICESendResponseArgs>()
            {
                @Override
                public void invoke(ICESendResponseArgs args)
                {
                    try
                    {
                        sendResponseComponent.processSendResponse(args);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });

        final ICEComponent sendDataComponent = this;
        candidate.setOnSendData(new Action3<byte[], TransportAddress, TransportAddress>()
            {
                @Override
                public void invoke(byte[] buffer, TransportAddress destinationAddress, TransportAddress relayDestinationAddress)
                {
                    try
                    {
                        sendDataComponent.processSendData(buffer, destinationAddress, relayDestinationAddress);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });

        final ICEComponent stunComponent = this;
        candidate.setOnSTUNMessage(new Action3<STUNMessage, ICECandidate, TransportAddress>()
        {
            @Override
            public void invoke(STUNMessage stunMessage, ICECandidate localCandidate, TransportAddress destinationAddress)
            {
                try
                {
                    stunComponent.processSTUNMessage(stunMessage, localCandidate, destinationAddress);
                }
                catch (Exception ex)
                {
                }
            }
        });

        final ICEComponent dataComponent = this;
        // Incoming data enters processData here, and processData splits DTLS from media.
        candidate.setOnData(new Action3<byte[], ICECandidate, TransportAddress>()
        {
            @Override
            public void invoke(byte[] data, ICECandidate localCandidate, TransportAddress destinationAddress)
            {
                try
                {
                    dataComponent.processData(data, localCandidate, destinationAddress);
                }
                catch (Exception ex)
                {
                }
            }
        });

        final ICEComponent learnedComponent = this;
        // A learned candidate goes back through addCandidate, which gives it these same callbacks.
        candidate.setOnLearnedCandidate(new SingleAction<ICECandidate>()
        {
            @Override
            public void invoke(ICECandidate learnedCandidate)
            {
                try
                {
                    learnedComponent.processLearnedCandidate(learnedCandidate);
                }
                catch (Exception ex)
                {
                }
            }
        });
    }

    public void setCandidateCallbacks() throws Exception
    {
        // Puts all the hooks back on the candidates listed now. Suppressed candidates are not
        // included.
        this.setCandidateCallbacks(getCandidates());
    }

    public void startDtls() throws Exception
    {
        // The switch from Inactive to Running under the lock lets only the first caller start a
        // thread. Later calls, including any after a failure, return at once.
        synchronized (__dtlsStateLock)
        {
            if (!((__dtlsState == null) ? __dtlsState == ICEDtlsHandshakeState.Inactive : __dtlsState.equals(ICEDtlsHandshakeState.Inactive)))
            {
                return;
            }
            else
            {
                __dtlsState = ICEDtlsHandshakeState.Running;
            }
        }

        final ICEComponent dtlsComponent = this;
        this.__dtlsThread = new ManagedThread(new SingleAction<ManagedThread>()
        {
            @Override
            public void invoke(ManagedThread thread)
            {
                try
                {
                    dtlsComponent.doDtls(thread);
                }
                catch (Exception ex)
                {
                }
            }
        });

        this.__dtlsThread.setIsBackground(true);
        this.__dtlsThread.start();
    }

    @Override
    public String toString()
    {
        return IntegerExtensions.toString(getId());
    }

    private void updateCandidateProps(ICECandidate candidate)
    {
        // Copies the seven shared values. It runs when a candidate is added and from each setter
        // that affects candidates.
        candidate.setRole(getRole());
        candidate.setCname(getCname());
        candidate.setUsername(getUsername());
        candidate.setPassword(getPassword());
        candidate.setTieBreaker(getTieBreaker());
        candidate.setDisableKeepAliveThread(getDisableKeepAliveThread());
        candidate.setClosing(getClosing());
    }

    private void updateCandidateProps(ICECandidate[] candidateItems)
    {
        if (candidateItems != null)
        {
            for (ICECandidate candidateItem : candidateItems)
            {
                updateCandidateProps(candidateItem);
            }
        }
    }

    public void updateCandidateProps()
    {
        // Suppressed candidates are not in getCandidates, so they keep the values they had when
        // they were added.
        this.updateCandidateProps(getCandidates());
    }

    public void updateDtls(EncryptionRole role)
    {
        // Changes only which DTLS side this component takes. Once doDtls has created its client or
        // server, a new role does not replace it.
        if ((role == null) ? role == EncryptionRole.Active : role.equals(EncryptionRole.Active))
        {
            this.__dtlsIsServer = false;
        }
        else if ((role == null) ? role == EncryptionRole.Passive : role.equals(EncryptionRole.Passive))
        {
            this.__dtlsIsServer = true;
        }
    }
}
