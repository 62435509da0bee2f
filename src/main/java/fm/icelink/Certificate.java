package fm.icelink;

import fm.LockedRandomizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

/**
 * A self-signed RSA certificate and its private key, used to authenticate this side of a DTLS
 * handshake. The peer checks it against the fingerprint sent in SDP.
 */
public class Certificate {
    /**
     * RSA modulus size in bits.
     */
    private static final int keySize = 2048;
    /**
     * Kept long: 30 days is 2,592,000,000 ms, past the int maximum of 2,147,483,647, so
     * validMillis would overflow as an int.
     */
    private static final long dayMillis = 24L * 60 * 60 * 1000;
    // Valid for 30 days; it counts as expiring on its last day.
    private static final long validMillis = 30 * dayMillis;

    private byte[] bytes;
    private RSAKey key;
    private Date expires;
    private boolean autoRegenerate;

    private Certificate() {
    }

    /**
     * Generates a new key pair and certificate that regenerates itself when it is about to
     * expire.
     */
    public static Certificate generateCertificate() throws Exception {
        Certificate certificate = new Certificate();
        // Only generateCertificate sets this flag. clone copies it, and no other path in this
        // class sets it.
        certificate.autoRegenerate = true;
        certificate.regenerate();
        return certificate;
    }

    /**
     * Replaces the key pair and certificate in place with fresh ones.
     */
    public void regenerate() throws Exception {
        SecureRandom random = new SecureRandom();
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // Public exponent 65537. The 80 is the certainty the generator uses when testing the
        // primes.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, keySize, 80));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        RSAPrivateCrtKeyParameters privateKey = (RSAPrivateCrtKeyParameters)pair.getPrivate();

        // One timestamp drives both validity bounds and the stored expiry, so the certificate's
        // end date and getIsExpiring agree.
        long now = System.currentTimeMillis();
        Date expires = new Date(now + validMillis);
        // Issuer and subject are the same random 16-character name, which makes the certificate
        // self-signed.
        X500Name name = new X500Name("CN=" + LockedRandomizer.randomString(16));
        AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
        // 63 random bits give a non-negative serial that fits in 8 DER bytes without a leading
        // sign byte.
        tbsGenerator.setSerialNumber(new ASN1Integer(new BigInteger(63, random)));
        // The same AlgorithmIdentifier is added again after the TBS part; X.509 requires the inner
        // and outer signature algorithms to match.
        tbsGenerator.setSignature(signatureAlgorithm);
        tbsGenerator.setIssuer(name);
        tbsGenerator.setSubject(name);
        // Back-dated a day so that a peer whose clock is a little behind still accepts it.
        tbsGenerator.setStartDate(new Time(new Date(now - dayMillis)));
        tbsGenerator.setEndDate(new Time(expires));
        tbsGenerator.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
            new RSAPublicKey(privateKey.getModulus(), privateKey.getPublicExponent())));
        TBSCertificate tbs = tbsGenerator.generateTBSCertificate();

        // The signature covers exactly these DER bytes of the TBS part, so it must be encoded
        // before signing.
        byte[] tbsBytes = tbs.getEncoded(ASN1Encoding.DER);
        RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());
        signer.init(true, privateKey);
        signer.update(tbsBytes, 0, tbsBytes.length);

        // X.509 fixes the order: TBS certificate, signature algorithm, signature value.
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(signatureAlgorithm);
        certificate.add(new DERBitString(signer.generateSignature()));

        // The fields are replaced only at the end, so a failure in key generation, encoding or
        // signing leaves the previous ones in place.
        this.bytes = new DERSequence(certificate).getEncoded(ASN1Encoding.DER);
        this.key = new RSAKey(privateKey);
        this.expires = expires;
    }

    /**
     * Whether less than a day of validity is left.
     */
    public boolean getIsExpiring() {
        // With 30 days of validity, this turns true once 29 days have passed since generation.
        return System.currentTimeMillis() + dayMillis > expires.getTime();
    }

    public boolean getAutoRegenerate() {
        return autoRegenerate;
    }

    /**
     * The DER encoding of the certificate.
     */
    public byte[] getBytes() {
        // Returns the array itself, not a copy.
        return bytes;
    }

    RSAKey getKey() {
        return key;
    }

    X509Certificate toX509() {
        return new X509Certificate(bytes);
    }

    /**
     * A copy with the same certificate and key, so it has the same fingerprint.
     */
    @Override
    public Certificate clone() {
        Certificate certificate = new Certificate();
        // The byte array is copied, but the RSAKey reference is shared between the two
        // certificates.
        certificate.bytes = bytes.clone();
        certificate.key = key;
        certificate.expires = expires;
        certificate.autoRegenerate = autoRegenerate;
        return certificate;
    }
}
