/*
 * Runs the server side of a DTLS handshake over a packet channel that the caller supplies, built
 * on the Bouncy Castle TLS server. open wraps the send callback in a datagram transport and runs
 * the handshake through DTLSServerProtocol.accept. After that, receive pushes each incoming
 * datagram into that transport and drains the decrypted records into the SCTP receive callback.
 * While the handshake runs, the library calls back here to choose cipher suites and supply RSA
 * credentials built from the local certificate. It also checks the client certificate against the
 * expected fingerprint and, for RTP streams, negotiates an SRTP protection profile. connectionLock
 * serialises draining between open and receive.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.Crypto;
import fm.DoubleAction;
import fm.IntegerHolder;
import fm.Log;
import fm.SingleAction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.tls.AlertDescription;
import org.bouncycastle.crypto.tls.CertificateRequest;
import org.bouncycastle.crypto.tls.CipherSuite;
import org.bouncycastle.crypto.tls.ClientCertificateType;
import org.bouncycastle.crypto.tls.DTLSTransport;
import org.bouncycastle.crypto.tls.DefaultTlsEncryptionCredentials;
import org.bouncycastle.crypto.tls.DefaultTlsServer;
import org.bouncycastle.crypto.tls.DefaultTlsSignerCredentials;
import org.bouncycastle.crypto.tls.ProtocolVersion;
import org.bouncycastle.crypto.tls.SignatureAlgorithm;
import org.bouncycastle.crypto.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.crypto.tls.TlsEncryptionCredentials;
import org.bouncycastle.crypto.tls.TlsExtensionsUtils;
import org.bouncycastle.crypto.tls.TlsFatalAlert;
import org.bouncycastle.crypto.tls.TlsSRTPUtils;
import org.bouncycastle.crypto.tls.TlsSignerCredentials;
import org.bouncycastle.crypto.tls.TlsUtils;
import org.bouncycastle.crypto.tls.UseSRTPData;

class DTLSServer extends DefaultTlsServer
{
	/**
	 * Set only by close; once true, open reports failure and alert callbacks stop logging.
	 */
	private boolean closed;
	public boolean getClosed()
	{
		return this.closed;
	}

	/**
	 * Must be set before the handshake when the stream is RTP and the client offers use_srtp,
	 * because selectSrtpProtectionProfile iterates it; its order sets the server's preference.
	 */
	private int[] supportedSrtpProtectionProfiles;
	public int[] getSupportedSrtpProtectionProfiles()
	{
		return this.supportedSrtpProtectionProfiles;
	}
	public void setSupportedSrtpProtectionProfiles(int[] value)
	{
		this.supportedSrtpProtectionProfiles = value;
	}

	/**
	 * Filled from the client's use_srtp extension during processClientExtensions.
	 */
	private int[] clientSrtpProtectionProfiles;
	public int[] getClientSrtpProtectionProfiles()
	{
		return this.clientSrtpProtectionProfiles;
	}
	public void setClientSrtpProtectionProfiles(int[] value)
	{
		this.clientSrtpProtectionProfiles = value;
	}

	/**
	 * -1 means no profile was agreed, and getServerExtensions then leaves out use_srtp.
	 */
	private int selectedSrtpProtectionProfile;
	public int getSelectedSrtpProtectionProfile()
	{
		return this.selectedSrtpProtectionProfile;
	}

	/**
	 * Compared case-insensitively in notifyClientCertificate; only the SHA-256 and SHA-1 spellings
	 * listed there are accepted.
	 */
	public String remoteFingerprintAlgorithm;
	public String getRemoteFingerprintAlgorithm()
	{
		return this.remoteFingerprintAlgorithm;
	}

	/**
	 * Hex digest of the expected client certificate; colons are stripped and case is ignored when
	 * comparing.
	 */
	public String remoteFingerprint;
	public String getRemoteFingerprint()
	{
		return this.remoteFingerprint;
	}

	/**
	 * Stays null until the handshake finishes, so processReceived does nothing before then.
	 */
	private byte[] receiveBuffer;
	private StreamProtocol streamProtocol;
	/**
	 * Receives the shared receiveBuffer and the record length; the next record overwrites that
	 * buffer, so the callback must use or copy the bytes before it returns.
	 */
	private DoubleAction<byte[],IntegerHolder> sctpReceiveCallback;
	public void setSctpReceiveCallback(DoubleAction<byte[],IntegerHolder> value)
	{
		this.sctpReceiveCallback = value;
	}

	private Certificate certificate;
	public Certificate getCertificate()
	{
		return this.certificate;
	}

	public DTLSServer(Certificate certificate, String remoteFingerprintAlgorithm, String remoteFingerprint, StreamProtocol streamProtocol)
	{
		super();

		this.certificate = certificate;
		this.selectedSrtpProtectionProfile = -1;
		this.remoteFingerprintAlgorithm = remoteFingerprintAlgorithm;
		this.remoteFingerprint = remoteFingerprint;
		this.streamProtocol = streamProtocol;
		this.connectionLock = new Object();
	}

	private DTLSUdpTransport udpInterface;
	private DTLSTransport connection;
	private Object connectionLock;

	/**
	 * Returns true only if the handshake succeeds and close was not called meanwhile; any
	 * exception is logged and yields false.
	 */
	public boolean open(SingleAction<byte[]> sendCallback)throws IOException
	{

		try
		{
			this.udpInterface = new DTLSUdpTransport(sendCallback);
			DTLSServerProtocol serverProtocol = new DTLSServerProtocol();

			this.connection = serverProtocol.accept(this, this.udpInterface);

			// receive may push datagrams while accept is still running; taking the lock here keeps
			// this drain from interleaving with one started by receive.
			synchronized (this.connectionLock)
			{
				this.receiveBuffer = new byte[this.connection.getReceiveLimit()];

				// Drains application data that arrived before the buffer existed, because receive
				// skips draining while connection or receiveBuffer is null.
				this.processReceived();
			}

		}
		catch (Exception ex)
		{
			Log.error("Could not open DTLS server.", ex);

			return false;
		}

		return !this.closed;


	}

	public void receive(byte[] packet)
	{

		synchronized (this.connectionLock)
		{
			// Before open creates the transport, or after close, the datagram is dropped.
			if (this.udpInterface != null)
			{
				this.udpInterface.push(packet);
			}

			this.processReceived();
		}
	}

	/**
	 * Uses a zero wait, so DTLSTransport.receive returns -1 as soon as nothing is pending, which
	 * ends the loop. Zero-length records are skipped, and an exception stops this drain after it
	 * is logged.
	 */
	private void processReceived()
	{

		if (this.connection != null && this.receiveBuffer != null)
		{


			try
			{
				int dataLength = 0;

				while (dataLength != -1)
				{
					dataLength = this.connection.receive(this.receiveBuffer, 0, this.receiveBuffer.length, 0);
					if (dataLength > 0)
					{
						this.sctpReceiveCallback.invoke(this.receiveBuffer, new IntegerHolder(dataLength));
					}
				}

			}
			catch (Exception ex)
			{
				Log.error("DTLS client could not process incoming message.", ex);
			}

		}
	}

	
	/**
	 * Encrypts one packet as a single application-data record; it does nothing before the
	 * handshake finishes or after close, and it logs failures.
	 */
	public void send(byte[] packet)
	{
		if (this.connection != null)
		{

			try
			{
				this.connection.send(packet, 0, packet.length);
			}
			catch (Exception ex)
			{
				Log.error("DTLS server could not process outgoing message.", ex);
			}

		}
	}

	/**
	 * The connection is nulled before the transport closes, so send and processReceived stop at
	 * once; errors from either close are swallowed so both steps always run.
	 */
	public void close()throws IOException
	{
		if (this.connection != null)
		{
			try
			{
				this.connection.close();
			}
			catch (Exception ex)
			{
			}

			this.connection = null;
		}

		this.closed = true;

		if (this.udpInterface != null)
		{
			try
			{
				this.udpInterface.close();
			}
			catch (Exception ex)
			{
			}

			this.udpInterface = null;
		}
	}

	/**
	 * Stays null until notifyHandshakeComplete runs.
	 */
	private byte[] keyingMaterial;

	@Override
	public void notifyHandshakeComplete() throws IOException
	{
		// The label and length follow the DTLS-SRTP key export. 60 bytes covers two 16-byte master
		// keys plus two 14-byte salts, for the client and the server. The export is taken here
		// because the master secret is cleared once the handshake returns.
		this.keyingMaterial = this.context.exportKeyingMaterial("EXTRACTOR-dtls_srtp", null, 60);
	}

	public byte[] getKeyingMaterial()
	{
		return this.keyingMaterial;
	}

	/**
	 * Level 1 is a warning and level 2 is fatal; a warning with description 0 (close_notify) is a
	 * normal shutdown and is logged only at debug level.
	 */
	public void notifyAlertRaised(byte alertLevel, byte alertDescription, String message, Exception cause)
	{
		if (!this.closed)
		{
			String text = String.format(Locale.getDefault(), "DTLS server raised alert. (Level: %s, Description: %s, Message: '%s')", String.valueOf(alertLevel), String.valueOf(alertDescription), message);
			if (alertLevel == 1)
			{
				if (alertDescription == 0)
				{
					text = "Local DTLS server closed connection.";
					if (cause == null)
					{
						Log.debug(text);
					}
					else
					{
						Log.debug(text, cause);
					}
					return;
				}
				if (cause == null)
				{
					Log.warn(text);
					return;
				}
				Log.warn(text, cause);
				return;
			}
			else if (alertLevel == 2)
			{
				if (cause == null)
				{
					Log.error(text);
					return;
				}
				Log.error(text, cause);
				return;
			}
			else
			{
				if (cause == null)
				{
					Log.debug(text);
					return;
				}
				Log.debug(text, cause);
				return;
			}
		}
	}

	/**
	 * Uses the same level mapping as notifyAlertRaised; a warning close_notify here means the peer
	 * ended the session.
	 */
	public void notifyAlertReceived(byte alertLevel, byte alertDescription)
	{
		if (!this.closed)
		{
			String text = String.format(Locale.getDefault(), "DTLS server received alert. (Level: %s, Description: %s)", String.valueOf(alertLevel), String.valueOf(alertDescription));
			if (alertLevel == 1)
			{
				if (alertDescription == 0)
				{
					text = "Remote DTLS client closed connection.";
					Log.debug(text);
					return;
				}
				Log.warn(text);
				return;
			}
			else if (alertLevel == 2)
			{
				Log.error(text);
				return;
			}
			else
			{
				Log.debug(text);
				return;
			}
		}
	}

	/**
	 * Every suite listed authenticates with the RSA certificate and uses AES-128-CBC with SHA; the
	 * library picks one that the client also offers.
	 */
	@Override
	protected int[] getCipherSuites()
	{
		return new int[] {
			CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
			CipherSuite.TLS_DH_RSA_WITH_AES_128_CBC_SHA,
			CipherSuite.TLS_ECDH_RSA_WITH_AES_128_CBC_SHA,
			CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
			CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA
		};
	}

	/**
	 * Asks the client for an RSA signing certificate; the signature-algorithm list is sent only
	 * when the negotiated version allows that extension.
	 */
	@Override
	public CertificateRequest getCertificateRequest()
	{
		short[] certificateTypes = new short[]{ ClientCertificateType.rsa_sign };
		Vector serverSigAlgs = null;
		if (TlsUtils.isSignatureAlgorithmsExtensionAllowed(serverVersion))
		{
			serverSigAlgs = TlsUtils.getDefaultSupportedSignatureAlgorithms();
		}

		return new CertificateRequest(certificateTypes, serverSigAlgs, null);
	}

	/**
	 * Hashes the DER encoding of the first certificate in the chain and compares the hex digest
	 * with remoteFingerprint. For example, an expected value of "AB:CD:…" is compared as "abcd…".
	 * An unknown algorithm name, or a mismatch, aborts the handshake with access_denied.
	 */
	@Override
	public void notifyClientCertificate(org.bouncycastle.crypto.tls.Certificate clientCertificate) throws IOException
	{
		if (clientCertificate == null)
		{
			throw new TlsFatalAlert((short)AlertDescription.bad_certificate);

		}

		org.bouncycastle.asn1.x509.Certificate[] certificates = clientCertificate.getCertificateList();
		if (certificates == null || certificates.length == 0)
		{
			throw new TlsFatalAlert((short)AlertDescription.bad_certificate);
		}

		org.bouncycastle.asn1.x509.Certificate cert = certificates[0];
		String fingerprint = null;

		if (this.remoteFingerprintAlgorithm.toLowerCase().equals("sha2") || this.remoteFingerprintAlgorithm.toLowerCase().equals("sha256") || this.remoteFingerprintAlgorithm.toLowerCase().equals("sha-256"))
		{
			fingerprint = BitAssistant.getHexString(Crypto.getSha256Hash(cert.getEncoded()));
		}
		else if (this.remoteFingerprintAlgorithm.toLowerCase().equals("sha") || this.remoteFingerprintAlgorithm.toLowerCase().equals("sha1") || this.remoteFingerprintAlgorithm.toLowerCase().equals("sha-1"))
		{
			fingerprint = BitAssistant.getHexString(Crypto.getSha1Hash(cert.getEncoded()));
		}
		else
		{
			throw new TlsFatalAlert((short)AlertDescription.access_denied);

		}

		if (!fingerprint.toLowerCase().equals(this.remoteFingerprint.replace(":","").toLowerCase()))
		{
			throw new TlsFatalAlert((short)AlertDescription.access_denied);
		}
	}

	/**
	 * Only RTP streams negotiate SRTP, and an offer with an empty profile list is rejected with
	 * decode_error. If no profile matches, the failure is logged, the handshake goes on, and no
	 * use_srtp is echoed back.
	 */
	@Override
	public void processClientExtensions(Hashtable clientExtensions) throws IOException
	{
		super.processClientExtensions(clientExtensions);
		if (clientExtensions != null && this.streamProtocol == StreamProtocol.Rtp)
		{
			UseSRTPData useSrtp = TlsSRTPUtils.getUseSRTPExtension(clientExtensions);
			if (useSrtp != null)
			{
				if (useSrtp.getProtectionProfiles() == null || useSrtp.getProtectionProfiles().length == 0)
				{
					throw new TlsFatalAlert((short)AlertDescription.decode_error);
				}

				this.clientSrtpProtectionProfiles = useSrtp.getProtectionProfiles();
				if (!this.selectSrtpProtectionProfile())
				{
					Log.error("DTLS server could not select an SRTP protection profile.");

				}

			}
		}
	}

	/**
	 * The outer loop walks the server's list, so server preference wins. For example, supported
	 * {1,2} and client {2,1} select 1.
	 */
	private boolean selectSrtpProtectionProfile()
	{
		for (int isrtpPp : this.supportedSrtpProtectionProfiles)
		{
			for (int csrtpPp : this.clientSrtpProtectionProfiles)
			{
				if (csrtpPp == isrtpPp)
				{
					this.selectedSrtpProtectionProfile = csrtpPp;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Echoes the single chosen profile with an empty MKI.
	 */
	@Override
	public Hashtable getServerExtensions() throws IOException
	{
		Hashtable serverExtensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getServerExtensions());
		if (this.selectedSrtpProtectionProfile >= 0 && this.streamProtocol == StreamProtocol.Rtp)
		{
			TlsSRTPUtils.addUseSRTPExtension(serverExtensions, new UseSRTPData(new int[]{ this.selectedSrtpProtectionProfile }, new byte[0]));

		}

		return serverExtensions;
	}

	@Override
	protected ProtocolVersion getMaximumVersion()
	{
		return ProtocolVersion.DTLSv12;
	}

	@Override
	protected ProtocolVersion getMinimumVersion()
	{
		return ProtocolVersion.DTLSv10;
	}

	/**
	 * The key parts are unsigned big-endian bytes, so BigInteger gets signum 1 to keep high-bit
	 * values positive. For an 800-byte certificate, the wrapper writes an outer length of 803,
	 * then 800, then the bytes. If parsing fails, it returns null.
	 */
	@Override
	protected TlsEncryptionCredentials getRSAEncryptionCredentials()
	{

		RSAPrivateCrtKeyParameters privateKey = new RSAPrivateCrtKeyParameters(
			new BigInteger(1,this.certificate.getKey().getModulus())
			,new BigInteger(1, this.certificate.getKey().getPublicExponent())
			,new BigInteger(1, this.certificate.getKey().getPrivateExponent())
			,new BigInteger(1, this.certificate.getKey().getPrime1())
			,new BigInteger(1, this.certificate.getKey().getPrime2())
			,new BigInteger(1, this.certificate.getKey().getExponent1())
			,new BigInteger(1, this.certificate.getKey().getExponent2())
			,new BigInteger(1, this.certificate.getKey().getCoefficient()));

		// Parse the certificate (wrapped as a TLS certificate list with 24-bit length prefixes).

		try
		{
			byte[] certificateBytes = this.certificate.getBytes();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int length = certificateBytes.length;
			TlsUtils.writeUint24(length + 3, bos);
			TlsUtils.writeUint24(length, bos);
			bos.write(certificateBytes, 0, certificateBytes.length);
			org.bouncycastle.crypto.tls.Certificate certificate = org.bouncycastle.crypto.tls.Certificate.parse(new ByteArrayInputStream(bos.toByteArray()));

			return new DefaultTlsEncryptionCredentials(this.context, certificate, privateKey);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;

	}

	/**
	 * When the client sent signature algorithms, the first RSA entry in the client's order is
	 * used, and null is returned if none is RSA. If the client sent no list, the algorithm is
	 * passed as null.
	 */
	@Override
	protected TlsSignerCredentials getRSASignerCredentials()
	{

		SignatureAndHashAlgorithm signatureAndHashAlgorithm = null;

		if (this.supportedSignatureAlgorithms != null)
		{
			for (SignatureAndHashAlgorithm alg : (Vector<SignatureAndHashAlgorithm>)this.supportedSignatureAlgorithms)
			{
				if (alg.getSignature() == SignatureAlgorithm.rsa)
				{
					signatureAndHashAlgorithm = alg;
					break;
				}

			}

			if (signatureAndHashAlgorithm == null)
			{
				return null;
			}

		}

		RSAPrivateCrtKeyParameters privateKey = new RSAPrivateCrtKeyParameters(
			new BigInteger(1,this.certificate.getKey().getModulus())
			,new BigInteger(1, this.certificate.getKey().getPublicExponent())
			,new BigInteger(1, this.certificate.getKey().getPrivateExponent())
			,new BigInteger(1, this.certificate.getKey().getPrime1())
			,new BigInteger(1, this.certificate.getKey().getPrime2())
			,new BigInteger(1, this.certificate.getKey().getExponent1())
			,new BigInteger(1, this.certificate.getKey().getExponent2())
			,new BigInteger(1, this.certificate.getKey().getCoefficient()));

		// Parse the certificate (wrapped as a TLS certificate list with 24-bit length prefixes).

		try
		{
			byte[] certificateBytes = this.certificate.getBytes();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int length = certificateBytes.length;
			TlsUtils.writeUint24(length + 3, bos);
			TlsUtils.writeUint24(length, bos);
			bos.write(certificateBytes, 0, certificateBytes.length);
			org.bouncycastle.crypto.tls.Certificate certificate = org.bouncycastle.crypto.tls.Certificate.parse(new ByteArrayInputStream(bos.toByteArray()));

			return new DefaultTlsSignerCredentials(this.context, certificate, privateKey, signatureAndHashAlgorithm);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;

	}
}
