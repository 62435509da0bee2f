package fm.icelink;

/**
 * The role of a TCP connection to the server (RFC 6062): not known until its first request, the
 * control connection of a TCP allocation, or a client data connection bound to a peer connection.
 */
enum TURNTcpConnectionType {
    /**
     * Every connection starts here until its first request sets its role.
     */
    Unknown,
    Control,
    ClientData
}
