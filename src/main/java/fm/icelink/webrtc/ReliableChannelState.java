package fm.icelink.webrtc;

/**
 * The state of a reliable data channel in the DCEP handshake (RFC 8832): Closed until an open
 * request is sent (Requested) or received and acknowledged (Open); Requested until the ack
 * arrives (Open).
 */
enum ReliableChannelState {
    Closed,
    /**
     * Only the side that sent the open request passes through Requested; the side that receives it
     * goes straight to Open.
     */
    Requested,
    Open
}
