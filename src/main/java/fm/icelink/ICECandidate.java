/*
 * Base for ICE candidates: a transport address plus the component, media stream, priority,
 * credentials, role and base-candidate details that candidate handling reads. Static helpers
 * convert between candidates and SDP candidate attributes, choosing the host, server-reflexive,
 * peer-reflexive or relayed subclass by type string, and compute a priority from type preference,
 * local preference and component id. Callback fields are filled through package-private setters,
 * and subclasses supply the server address and message broker. The constructor sets the component
 * id that setPriority(byte, int) relies on; base-candidate fields stay unset until
 * updateFromBaseCandidate is called.
 */
package fm.icelink;

import fm.Action3;
import fm.BitAssistant;
import fm.DoubleFunction;
import fm.EmptyAction;
import fm.IntegerExtensions;
import fm.NullableInteger;
import fm.SingleAction;
import fm.SingleFunction;
import java.util.Objects;

abstract class ICECandidate extends TransportAddress {

    /**
     * Puts type preference in the top bits, local preference in the middle and 256 minus the
     * component id at the bottom, then clamps a negative sum to 0. Component 1 contributes 255 and
     * component 256 contributes 0.
     */
    public static long calculatePriority(byte typePreference, int localPreference, int componentId) throws Exception {
        // A byte cannot exceed 127, so this check rejects only 127 and negative values.
        if ((typePreference > 126) || (typePreference < 0)) {
            throw new Exception("typePreference must be an integer from 0 to 126 inclusive.");
        }

        if ((componentId < 1) || (componentId > 256)) {
            throw new Exception("componentId must be an integer from 1 to 256 inclusive.");
        }

        // Example: type 126, local 65535, component 1 gives 2113929216 + 16776960 + 255 =
        // 2130706431; type 0, local -1, component 1 gives -256 + 255 = -1, which is returned as 0.
        long priority = (0x1000000 * typePreference) + (0x100 * localPreference) + (0x100 - componentId);

        if (priority < 0) {
            return 0;
        } else {
            return priority;
        }
    }

    /**
     * Builds the subclass matching the attribute's type string and copies its priority as is
     * rather than recalculating it; any type other than the four handled here throws.
     */
    public static ICECandidate fromSDPCandidateAttribute(SDPCandidateAttribute candidateAttribute, ICEComponent component) throws Exception {
        ICECandidate candidate = null;

        String candidateType = candidateAttribute.getCandidateType();
        if (Objects.equals(candidateType, SDPCandidateType.getHost())) {
            candidate = new ICEUdpHostCandidate(candidateAttribute.getConnectionAddress(), candidateAttribute.getPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex());
        } else if (Objects.equals(candidateType, SDPCandidateType.getServerReflexive())) {
            // The related address and port become a host base candidate on the same component, and
            // the server address is a fixed loopback address that is not read from the attribute.
            candidate = new ICEUdpServerReflexiveCandidate(candidateAttribute.getConnectionAddress(), candidateAttribute.getPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex(), new ICEUdpHostCandidate(candidateAttribute.getRelatedAddress(), candidateAttribute.getRelatedPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex()), new TransportAddress("127.0.0.1",3478));
        } else if (Objects.equals(candidateType, SDPCandidateType.getPeerReflexive())) {
            candidate = new ICEUdpPeerReflexiveCandidate(candidateAttribute.getConnectionAddress(), candidateAttribute.getPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex(), new ICEUdpHostCandidate(candidateAttribute.getRelatedAddress(), candidateAttribute.getRelatedPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex()));
        } else if (Objects.equals(candidateType, SDPCandidateType.getRelayed())) {
            // The related address and port are passed as their own TransportAddress, and the
            // remaining constructor arguments are 0 or null.
            candidate = new ICEUdpRelayedCandidate(candidateAttribute.getConnectionAddress(), candidateAttribute.getPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex(), null, new TransportAddress(candidateAttribute.getRelatedAddress(), candidateAttribute.getRelatedPort()), new TransportAddress("127.0.0.1",3478), 0, null, null, null, null);
        } else {
            throw new Exception("Only host, server reflexive, peer reflexive, and relayed candidates are supported by ICE.");
        }
        // Reached only after one branch assigned candidate, because the final else throws.
        candidate.setPriority(candidateAttribute.getPriority());
        return candidate;
    }


    /**
     * Base-candidate address, port and description are written only by updateFromBaseCandidate and
     * stay null or 0 until it is called with a non-null base.
     */
    private String _baseCandidateIPAddress;
    public String getBaseCandidateIPAddress() {
        return _baseCandidateIPAddress;
    }
    private void setBaseCandidateIPAddress(String value) {
        _baseCandidateIPAddress = value;
    }

    private int _baseCandidatePort;
    public int getBaseCandidatePort() {
        return _baseCandidatePort;
    }

    private void setBaseCandidatePort(int value) {
        _baseCandidatePort = value;
    }

    private String _baseCandidateString;
    public String getBaseCandidateString() {
        return _baseCandidateString;
    }

    private void setBaseCandidateString(String value) {
        _baseCandidateString = value;
    }

    private boolean _closing;
    boolean getClosing() {
        return _closing;
    }

    void setClosing(boolean value) {
        _closing = value;
    }

    private String _cname;
    String getCname() {
        return _cname;
    }

    void setCname(String value) {
        _cname = value;
    }

    private int _componentId;
    int getComponentId() {
        return _componentId;
    }

    private void setComponentId(int value) {
        _componentId = value;
    }

    private boolean _disableKeepAliveThread;
    boolean getDisableKeepAliveThread() {
        return _disableKeepAliveThread;
    }

    void setDisableKeepAliveThread(boolean value) {
        _disableKeepAliveThread = value;
    }

    private SingleFunction<ICECandidatePair, ICECandidatePair> _findMatchingCandidatePair;
    SingleFunction<ICECandidatePair, ICECandidatePair> getFindMatchingCandidatePair() {
        return _findMatchingCandidatePair;
    }

    void setFindMatchingCandidatePair(SingleFunction<ICECandidatePair, ICECandidatePair> value) {
        _findMatchingCandidatePair = value;
    }

    private DoubleFunction<String, Integer, ICECandidate> _findMatchingLocalCandidate;
    DoubleFunction<String, Integer, ICECandidate> getFindMatchingLocalCandidate() {
        return _findMatchingLocalCandidate;
    }

    void setFindMatchingLocalCandidate(DoubleFunction<String, Integer, ICECandidate> value) {
        _findMatchingLocalCandidate = value;
    }

    public String getFoundation() throws Exception {
        TransportAddress serverAddress = getServerAddress();
        String foundationReady = fm.StringExtensions.format("{0}|{1}|{2}", SDPCandidateType.getCandidateTypeForCandidate(this), getBaseCandidateIPAddress(), (serverAddress != null ? serverAddress.toString() : "-"));
        return BitAssistant.getHexString(fm.Crypto.getMd5Hash(fm.Encoding.getUTF8().getBytes(foundationReady)));
    }

    private int _mediaStreamIndex;
    int getMediaStreamIndex() {
        return _mediaStreamIndex;
    }

    private void setMediaStreamIndex(int value) {
        _mediaStreamIndex = value;
    }


    /**
     * These handlers are set through package-private setters; among them, code in this class
     * invokes only the learned-candidate handler, through raiseLearnedCandidate.
     */
    private Action3<byte[], ICECandidate, TransportAddress> _onData;
    Action3<byte[], ICECandidate, TransportAddress> getOnData() {
        return _onData;
    }

    void setOnData(Action3<byte[], ICECandidate, TransportAddress> value) {
        _onData = value;
    }

    private SingleAction<ICECandidate> _onLearnedCandidate;
    SingleAction<ICECandidate> getOnLearnedCandidate() {
        return _onLearnedCandidate;
    }

    /**
     * Calls the learned-candidate handler synchronously on the caller's thread; if no handler was
     * set, the call throws NullPointerException.
     */
    public void raiseLearnedCandidate(ICECandidate candidate) {
        getOnLearnedCandidate().invoke(candidate);
    }

    void setOnLearnedCandidate(SingleAction<ICECandidate> value) {
        _onLearnedCandidate = value;
    }

    private EmptyAction _onNominatedPairFound;
    EmptyAction getOnNominatedPairFound() {
        return _onNominatedPairFound;
    }

    void setOnNominatedPairFound(EmptyAction value) {
        _onNominatedPairFound = value;
    }

    private SingleAction<ICECandidatePair> _onRelayFailure;
    SingleAction<ICECandidatePair> getOnRelayFailure() {
        return _onRelayFailure;
    }

    void setOnRelayFailure(SingleAction<ICECandidatePair> value) {
        _onRelayFailure = value;
    }

    private Action3<byte[], TransportAddress, TransportAddress> _onSendData;
    Action3<byte[], TransportAddress, TransportAddress> getOnSendData() {
        return _onSendData;
    }

    void setOnSendData(Action3<byte[], TransportAddress, TransportAddress> value) {
        _onSendData = value;
    }

    private SingleAction<ICESendRequestArgs> _onSendRequest;
    SingleAction<ICESendRequestArgs> getOnSendRequest() {
        return _onSendRequest;
    }

    void setOnSendRequest(SingleAction<ICESendRequestArgs> value) {
        _onSendRequest = value;
    }

    private SingleAction<ICESendResponseArgs> _onSendResponse;
    SingleAction<ICESendResponseArgs> getOnSendResponse() {
        return _onSendResponse;
    }

    void setOnSendResponse(SingleAction<ICESendResponseArgs> value) {
        _onSendResponse = value;
    }

    private Action3<STUNMessage, ICECandidate, TransportAddress> _onSTUNMessage;
    Action3<STUNMessage, ICECandidate, TransportAddress> getOnSTUNMessage() {
        return _onSTUNMessage;
    }

    void setOnSTUNMessage(Action3<STUNMessage, ICECandidate, TransportAddress> value) {
        _onSTUNMessage = value;
    }

    private SingleAction<ICECandidatePair> _onValidPairFound;
    SingleAction<ICECandidatePair> getOnValidPairFound() {
        return _onValidPairFound;
    }

    void setOnValidPairFound(SingleAction<ICECandidatePair> value) {
        _onValidPairFound = value;
    }

    private String _password;
    String getPassword() {
        return _password;
    }

    void setPassword(String value) {
        _password = value;
    }

    private long _priority;
    public long getPriority() {
        return _priority;
    }

    /**
     * Uses the component id set by the constructor, so equal preferences still give different
     * priorities per component: component 1 adds 255 and component 2 adds 254.
     */
    public void setPriority(byte typePreference, int localPreference) throws Exception {
        setPriority(calculatePriority(typePreference, localPreference, getComponentId()));
    }

    public void setPriority(long value) {
        _priority = value;
    }

    /**
     * A null result means the candidate has no server, and getFoundation then writes "-" in its
     * place.
     */
    public abstract TransportAddress getServerAddress();

    /**
     * The broker of the candidate's socket or connection, which UDP and TCP candidates both have.
     */
    abstract ICEMessageBroker getMessageBroker();

    private ICEAgentRole _role;
    ICEAgentRole getRole() {
        return _role;
    }

    void setRole(ICEAgentRole value) {
        _role = value;
    }

    private String _sdpMediaType;
    String getSdpMediaType() {
        return _sdpMediaType;
    }

    private void setSdpMediaType(String value) {
        _sdpMediaType = value;
    }

    private long _tieBreaker;
    long getTieBreaker() {
        return _tieBreaker;
    }

    void setTieBreaker(long value) {
        _tieBreaker = value;
    }

    private String _username;
    String getUsername() {
        return _username;
    }

    void setUsername(String value) {
        _username = value;
    }


    /**
     * Only address, component, media type and stream index are set here; priority stays 0, and the
     * base-candidate fields stay unset until updateFromBaseCandidate runs.
     */
    public ICECandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex) {
        super(ipAddress, port);
        setComponentId(componentId);
        setSdpMediaType(sdpMediaType);
        setMediaStreamIndex(mediaStreamIndex);
    }

    /**
     * Packages this candidate for signaling as its media stream index plus the serialized SDP
     * candidate attribute line; exceptions from building the foundation propagate.
     */
    public Candidate toCandidate() throws Exception {
        Candidate candidate = new Candidate();
        candidate.setSdpMediaIndex(new NullableInteger(getMediaStreamIndex()));
        candidate.setSdpCandidateAttribute(toSDPCandidateAttribute().toString());
        return candidate;
    }

    /**
     * The related address depends on type: reflexive candidates report their base address and
     * port, relayed candidates their mapped address, and any other type null and 0. An exception
     * from getFoundation propagates to the caller.
     */
    public static SDPCandidateAttribute toSDPCandidateAttribute(ICECandidate candidate) throws Exception {
        String candidateType = SDPCandidateType.getCandidateTypeForCandidate(candidate);

        String relatedAddress = null;
        int relatedPort = 0;
        if (Objects.equals(candidateType, SDPCandidateType.getServerReflexive()) || Objects.equals(candidateType, SDPCandidateType.getPeerReflexive())) {
            relatedAddress = candidate.getBaseCandidateIPAddress();
            relatedPort = candidate.getBaseCandidatePort();
        } else if (Objects.equals(candidateType, SDPCandidateType.getRelayed())) {
            // The relayed type is reported for ICEUdpRelayedCandidate and ICETcpRelayedCandidate
            // instances.
            TransportAddress mappedAddress = (candidate instanceof ICETcpRelayedCandidate) ? ((ICETcpRelayedCandidate)candidate).getMappedAddress() : ((ICEUdpRelayedCandidate)candidate).getMappedAddress();
            relatedAddress = mappedAddress.getIPAddress();
            relatedPort = mappedAddress.getPort();
        }

        return new SDPCandidateAttribute(candidate.getFoundation(), candidate.getComponentId(), candidate.getPriority(), candidate.getIPAddress(), candidate.getPort(), candidateType, relatedAddress, relatedPort);
    }

    public SDPCandidateAttribute toSDPCandidateAttribute() throws Exception {
        return toSDPCandidateAttribute(this);
    }

    public String getRedundancyKey() {
        return fm.StringExtensions.format("{0}:{1} BASE {2}", super.getIPAddress(), IntegerExtensions.toString(super.getPort()), getBaseCandidateString());
    }

    @Override
    public String toString() {
        String candidateType = null;

        try {
            candidateType = SDPCandidateType.getCandidateTypeForCandidate(this);

            // relay candidates keep their type name
            if (Objects.equals(candidateType, "host")) {
                candidateType = "private";
            } else if (!Objects.equals(candidateType, "relay")) {
                candidateType = "public";
            }
        } catch (Exception ex) {
            candidateType = "Unknown";
        }

        return fm.StringExtensions.format("{0}:{1} ({2})", super.getIPAddress(), IntegerExtensions.toString(super.getPort()), candidateType);
    }

    /**
     * Copies the base's address, port and toString text, while a null base leaves earlier values
     * in place. getFoundation, getRedundancyKey and the reflexive branch of
     * toSDPCandidateAttribute read these fields, so call this before relying on them.
     */
    public void updateFromBaseCandidate(ICECandidate baseCandidate) {
        if (baseCandidate != null) {
            setBaseCandidateIPAddress(baseCandidate.getIPAddress());
            setBaseCandidatePort(baseCandidate.getPort());
            setBaseCandidateString(baseCandidate.toString());
        }
    }

}
