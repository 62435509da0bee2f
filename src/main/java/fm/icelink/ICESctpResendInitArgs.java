package fm.icelink;

/**
 * State for the thread that retransmits an SCTP control chunk: the packet to resend and the
 * association state when it was first sent.
 */
class ICESctpResendInitArgs {

    private SCTPPacket _packet;
    public SCTPPacket getPacket() { return _packet; }
    /**
     * Private: the packet and the state are both fixed at construction.
     */
    private void setPacket(SCTPPacket value) { _packet = value; }

    /**
     * A snapshot taken at construction. Later changes to the association do not update it.
     */
    private int _state;
    public int getState() { return _state; }
    private void setState(int value) { _state = value; }

    public ICESctpResendInitArgs(SCTPPacket packet, int state) {
        setPacket(packet);
        setState(state);
    }
}
