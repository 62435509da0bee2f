package fm.icelink;

import java.io.IOException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.tls.DTLSTransport;

/**
 * Runs the server side of a DTLS handshake with a fresh secure random source.
 */
class DTLSServerProtocol {
    /**
     * One random source per instance, shared by every accept made through it.
     */
    private org.bouncycastle.crypto.tls.DTLSServerProtocol protocol = new org.bouncycastle.crypto.tls.DTLSServerProtocol(new SecureRandom());

    /**
     * Blocks until the handshake completes, then returns the connection; throws if it fails.
     */
    public DTLSTransport accept(DTLSServer server, DTLSUdpTransport transport) throws IOException {
        // While this blocks, the transport must be fed datagrams from another thread.
        return protocol.accept(server, transport);
    }
}
