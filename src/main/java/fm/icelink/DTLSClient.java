package fm.icelink;

import fm.BitAssistant;
import fm.Crypto;
import fm.DoubleAction;
import fm.IntegerHolder;
import fm.Log;
import fm.SingleAction;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.tls.AlertDescription;
import org.bouncycastle.crypto.tls.CertificateRequest;
import org.bouncycastle.crypto.tls.CipherSuite;
import org.bouncycastle.crypto.tls.DTLSClientProtocol;
import org.bouncycastle.crypto.tls.DTLSTransport;
import org.bouncycastle.crypto.tls.DefaultTlsClient;
import org.bouncycastle.crypto.tls.DefaultTlsSignerCredentials;
import org.bouncycastle.crypto.tls.ProtocolVersion;
import org.bouncycastle.crypto.tls.SignatureAlgorithm;
import org.bouncycastle.crypto.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.crypto.tls.TlsAuthentication;
import org.bouncycastle.crypto.tls.TlsCredentials;
import org.bouncycastle.crypto.tls.TlsExtensionsUtils;
import org.bouncycastle.crypto.tls.TlsFatalAlert;
import org.bouncycastle.crypto.tls.TlsSRTPUtils;
import org.bouncycastle.crypto.tls.UseSRTPData;

/**
 * DTLS client role over a caller-supplied packet path, the counterpart of DTLSServer: the server
 * is accepted only when its certificate hash matches the expected fingerprint, the client's own
 * certificate answers the server's request, and for RTP streams it offers the SRTP protection
 * profiles and takes the one the server picks.
 */
class DTLSClient extends DefaultTlsClient {
    /**
     * Set by close(). From then on alerts are not logged and open() reports failure.
     */
    private boolean closed;
    private int[] supportedSrtpProtectionProfiles;
    private int selectedSrtpProtectionProfile;
    private String remoteFingerprintAlgorithm;
    private String remoteFingerprint;
    private StreamProtocol streamProtocol;
    private Certificate certificate;
    private DoubleAction<byte[],IntegerHolder> sctpReceiveCallback;

    private DTLSUdpTransport udpInterface;
    private DTLSTransport connection;
    private Object connectionLock;
    private byte[] receiveBuffer;
    private byte[] keyingMaterial;

    public DTLSClient(Certificate certificate, String remoteFingerprintAlgorithm, String remoteFingerprint, StreamProtocol streamProtocol) {
        super();
        this.certificate = certificate;
        // -1 until the server answers use_srtp.
        this.selectedSrtpProtectionProfile = -1;
        this.remoteFingerprintAlgorithm = remoteFingerprintAlgorithm;
        this.remoteFingerprint = remoteFingerprint;
        this.streamProtocol = streamProtocol;
        this.connectionLock = new Object();
    }

    /**
     * The profiles offered in use_srtp, in order of preference.
     */
    public void setSupportedSrtpProtectionProfiles(int[] value) {
        this.supportedSrtpProtectionProfiles = value;
    }

    public int getSelectedSrtpProtectionProfile() {
        return this.selectedSrtpProtectionProfile;
    }

    /**
     * Called with application data as it is decrypted. The buffer is shared, so only the first
     * len bytes are valid and they must be used or copied before returning.
     */
    public void setSctpReceiveCallback(DoubleAction<byte[],IntegerHolder> value) {
        this.sctpReceiveCallback = value;
    }

    /**
     * Runs the handshake, blocking until it completes or fails, so receive() must be called from
     * another thread meanwhile. Returns whether the connection is up.
     */
    public boolean open(SingleAction<byte[]> sendCallback) throws IOException {
        try {
            this.udpInterface = new DTLSUdpTransport(sendCallback);
            // Blocks for the whole handshake. Its datagrams arrive through receive() on another
            // thread, which pushes them into udpInterface.
            this.connection = new DTLSClientProtocol(new SecureRandom()).connect(this, this.udpInterface);
            // Application data that came in right after the handshake is already queued, so it is
            // drained here rather than waiting for the next datagram.
            synchronized (this.connectionLock) {
                // Sized to the connection's receive limit so a whole record fits in one read.
                this.receiveBuffer = new byte[this.connection.getReceiveLimit()];
                this.processReceived();
            }
        } catch (Exception ex) {
            Log.error("Could not open DTLS client.", ex);
            return false;
        }
        // A close() that ran during the handshake leaves closed set, and the open then reports
        // failure.
        return !this.closed;
    }

    /**
     * Hands a datagram to the connection; once it is up, delivers any application data.
     */
    public void receive(byte[] packet) {
        // Same lock as open(), so draining never runs twice at once over the shared receive
        // buffer.
        synchronized (this.connectionLock) {
            // Null before open() and after close(). The datagram is then dropped.
            if (this.udpInterface != null) {
                this.udpInterface.push(packet);
            }
            this.processReceived();
        }
    }

    private void processReceived() {
        // close() may clear the field meanwhile.
        DTLSTransport connection = this.connection;
        if (connection != null && this.receiveBuffer != null) {
            try {
                int dataLength = 0;
                // Zero wait: each call takes only what is already queued. A -1, once nothing is
                // left, ends the loop.
                while (dataLength != -1) {
                    dataLength = connection.receive(this.receiveBuffer, 0, this.receiveBuffer.length, 0);
                    if (dataLength > 0) {
                        this.sctpReceiveCallback.invoke(this.receiveBuffer, new IntegerHolder(dataLength));
                    }
                }
            } catch (Exception ex) {
                Log.error("DTLS client could not process incoming message.", ex);
            }
        }
    }

    public void send(byte[] packet) {
        // Before open() returns and after close(), the packet is dropped without a log.
        if (this.connection != null) {
            try {
                this.connection.send(packet, 0, packet.length);
            } catch (Exception ex) {
                Log.error("DTLS client could not process outgoing message.", ex);
            }
        }
    }

    public void close() throws IOException {
        if (this.connection != null) {
            try {
                // Closed ahead of the transport, because the transport throws on send once closed;
                // this way the closing alert can still go out. Failures are ignored, since the
                // connection is dropped either way.
                this.connection.close();
            } catch (Exception ex) {
            }
            this.connection = null;
        }
        // Set before the transport closes, so alerts from a handshake cut short are not logged.
        this.closed = true;
        if (this.udpInterface != null) {
            try {
                // Wakes a handshake blocked in a read, which then fails.
                this.udpInterface.close();
            } catch (Exception ex) {
            }
            this.udpInterface = null;
        }
    }

    /**
     * The DTLS-SRTP key export (RFC 5764 4.2): client key, server key, client salt, server salt,
     * 16 + 16 + 14 + 14 bytes. Null until the handshake has completed.
     */
    public byte[] getKeyingMaterial() {
        return this.keyingMaterial;
    }

    /**
     * Exports the keying material now: the library wipes the master secret once the handshake
     * returns.
     */
    @Override
    public void notifyHandshakeComplete() throws IOException {
        // 60 = 2 * (16 + 14): a key and a salt for each side.
        this.keyingMaterial = this.context.exportKeyingMaterial("EXTRACTOR-dtls_srtp", null, 60);
    }

    @Override
    public void notifyAlertRaised(short alertLevel, short alertDescription, String message, Throwable cause) {
        logAlert(alertLevel, alertDescription, String.format(Locale.getDefault(), "DTLS client raised alert. (Level: %s, Description: %s, Message: '%s')", alertLevel, alertDescription, message), "Local DTLS client closed connection.", cause);
    }

    @Override
    public void notifyAlertReceived(short alertLevel, short alertDescription) {
        logAlert(alertLevel, alertDescription, String.format(Locale.getDefault(), "DTLS client received alert. (Level: %s, Description: %s)", alertLevel, alertDescription), "Remote DTLS server closed connection.", null);
    }

    /**
     * Warnings are logged as warnings, fatal alerts as errors; a close_notify warning is an
     * ordinary shutdown and is logged at debug.
     */
    private void logAlert(short alertLevel, short alertDescription, String text, String closeText, Throwable cause) {
        // Once closed, alerts are the expected result of shutting down.
        if (this.closed) {
            return;
        }
        // Log takes an Exception, so a cause of any other Throwable type is left out.
        Exception ex = cause instanceof Exception ? (Exception)cause : null;
        // Level 1 is warning and 2 is fatal; description 0 is close_notify.
        if (alertLevel == 1 && alertDescription == 0) {
            Log.debug(closeText, ex);
        } else if (alertLevel == 1) {
            Log.warn(text, ex);
        } else if (alertLevel == 2) {
            Log.error(text, ex);
        } else {
            Log.debug(text, ex);
        }
    }

    @Override
    public int[] getCipherSuites() {
        // Offered in this order. Every suite authenticates with RSA, the only key type the client
        // credentials use.
        return new int[] {
            CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
            CipherSuite.TLS_DH_RSA_WITH_AES_128_CBC_SHA,
            CipherSuite.TLS_ECDH_RSA_WITH_AES_128_CBC_SHA,
            CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA
        };
    }

    @Override
    public ProtocolVersion getClientVersion() {
        return ProtocolVersion.DTLSv12;
    }

    @Override
    public ProtocolVersion getMinimumVersion() {
        // Offers DTLS 1.2 and still accepts a server that answers with 1.0.
        return ProtocolVersion.DTLSv10;
    }

    /**
     * For RTP streams, offers the supported profiles in use_srtp with an empty MKI.
     */
    @Override
    public Hashtable getClientExtensions() throws IOException {
        // Starts from an empty table when the base class adds no extensions.
        Hashtable clientExtensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getClientExtensions());
        // Without profiles nothing is offered, and the selected profile stays -1.
        if (this.streamProtocol == StreamProtocol.Rtp && this.supportedSrtpProtectionProfiles != null) {
            TlsSRTPUtils.addUseSRTPExtension(clientExtensions, new UseSRTPData(this.supportedSrtpProtectionProfiles, new byte[0]));
        }
        return clientExtensions;
    }

    /**
     * The server's use_srtp must name exactly one of the offered profiles (RFC 5764 4.1.1).
     */
    @Override
    public void processServerExtensions(Hashtable serverExtensions) throws IOException {
        super.processServerExtensions(serverExtensions);
        // A server that leaves use_srtp out is accepted; the selected profile then stays -1.
        if (serverExtensions != null && this.streamProtocol == StreamProtocol.Rtp) {
            UseSRTPData useSrtp = TlsSRTPUtils.getUseSRTPExtension(serverExtensions);
            if (useSrtp != null) {
                int[] profiles = useSrtp.getProtectionProfiles();
                if (profiles == null || profiles.length != 1 || !contains(this.supportedSrtpProtectionProfiles, profiles[0])) {
                    throw new TlsFatalAlert(AlertDescription.illegal_parameter);
                }
                this.selectedSrtpProtectionProfile = profiles[0];
            }
        }
    }

    /**
     * A null array contains nothing, so with no offered profiles any server choice is refused.
     */
    private static boolean contains(int[] values, int value) {
        if (values != null) {
            for (int v : values) {
                if (v == value) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public TlsAuthentication getAuthentication() {
        return new TlsAuthentication() {
            // An exception here aborts the handshake with that alert.
            public void notifyServerCertificate(org.bouncycastle.crypto.tls.Certificate serverCertificate) throws IOException {
                checkServerCertificate(serverCertificate);
            }

            public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException {
                return getSignerCredentials(certificateRequest);
            }
        };
    }

    /**
     * Hashes the first (leaf) certificate with the expected fingerprint's algorithm (SHA-256 or
     * SHA-1, by a few spellings) and compares it with the expected value, ignoring case and
     * colons. Anything else is refused.
     */
    private void checkServerCertificate(org.bouncycastle.crypto.tls.Certificate serverCertificate) throws IOException {
        // An empty chain means the server sent no certificate.
        if (serverCertificate == null || serverCertificate.isEmpty()) {
            throw new TlsFatalAlert(AlertDescription.bad_certificate);
        }
        // Only the leaf's DER encoding is hashed; the rest of the chain is never looked at.
        byte[] encoded = serverCertificate.getCertificateAt(0).getEncoded();
        // A null algorithm becomes empty and falls through to the refusal below.
        String algorithm = this.remoteFingerprintAlgorithm == null ? "" : this.remoteFingerprintAlgorithm.toLowerCase();
        String fingerprint;
        if (algorithm.equals("sha2") || algorithm.equals("sha256") || algorithm.equals("sha-256")) {
            fingerprint = BitAssistant.getHexString(Crypto.getSha256Hash(encoded));
        } else if (algorithm.equals("sha") || algorithm.equals("sha1") || algorithm.equals("sha-1")) {
            fingerprint = BitAssistant.getHexString(Crypto.getSha1Hash(encoded));
        } else {
            throw new TlsFatalAlert(AlertDescription.access_denied);
        }
        // Example: an expected "AB:CD:EF" is compared as "abcdef" against the lowercased hex of
        // the hash. A null expected value refuses every server.
        if (this.remoteFingerprint == null || !fingerprint.toLowerCase().equals(this.remoteFingerprint.replace(":", "").toLowerCase())) {
            throw new TlsFatalAlert(AlertDescription.access_denied);
        }
    }

    /**
     * The local certificate and key, signing with the first RSA pair the server lists in its
     * request; none when it lists only other algorithms. Without a list (DTLS 1.0) the algorithm
     * stays null.
     */
    private TlsCredentials getSignerCredentials(CertificateRequest certificateRequest) throws IOException {
        SignatureAndHashAlgorithm signatureAndHashAlgorithm = null;
        Vector algorithms = certificateRequest.getSupportedSignatureAlgorithms();
        // Under DTLS 1.2 the request lists algorithms, and the first RSA one wins.
        if (algorithms != null) {
            for (Object alg : algorithms) {
                if (((SignatureAndHashAlgorithm)alg).getSignature() == SignatureAlgorithm.rsa) {
                    signatureAndHashAlgorithm = (SignatureAndHashAlgorithm)alg;
                    break;
                }
            }
            if (signatureAndHashAlgorithm == null) {
                // No credentials means no client certificate is sent.
                return null;
            }
        }
        RSAKey key = this.certificate.getKey();
        // BigInteger(1, ...) reads each field as unsigned big-endian, so a top byte of 0x80 or
        // more is not taken as a sign bit.
        RSAPrivateCrtKeyParameters privateKey = new RSAPrivateCrtKeyParameters(
            new BigInteger(1, key.getModulus()), new BigInteger(1, key.getPublicExponent()),
            new BigInteger(1, key.getPrivateExponent()), new BigInteger(1, key.getPrime1()),
            new BigInteger(1, key.getPrime2()), new BigInteger(1, key.getExponent1()),
            new BigInteger(1, key.getExponent2()), new BigInteger(1, key.getCoefficient()));
        // A one-element chain holding only the local certificate.
        org.bouncycastle.crypto.tls.Certificate certificate = new org.bouncycastle.crypto.tls.Certificate(
            new org.bouncycastle.asn1.x509.Certificate[] { org.bouncycastle.asn1.x509.Certificate.getInstance(this.certificate.getBytes()) });
        return new DefaultTlsSignerCredentials(this.context, certificate, privateKey, signatureAndHashAlgorithm);
    }
}
