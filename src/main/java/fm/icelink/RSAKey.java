/*
 * Holds the eight parts of an RSA private key in CRT form, copied once from a Bouncy Castle key
 * into unsigned big-endian byte arrays. The parts are fixed after construction and read through
 * plain getters.
 */
package fm.icelink;

import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * The parts of an RSA private key (PKCS #1), each as an unsigned big-endian byte array.
 */
class RSAKey {
    private byte[] modulus;
    private byte[] publicExponent;
    private byte[] privateExponent;
    private byte[] prime1;
    private byte[] prime2;
    private byte[] exponent1;
    private byte[] exponent2;
    private byte[] coefficient;

    /**
     * asUnsignedByteArray drops the sign byte that BigInteger.toByteArray would add. A 2048-bit
     * modulus therefore gives 256 bytes, not 257, and the public exponent 65537 gives the three
     * bytes 01 00 01.
     */
    public RSAKey(RSAPrivateCrtKeyParameters key) {
        modulus = BigIntegers.asUnsignedByteArray(key.getModulus());
        publicExponent = BigIntegers.asUnsignedByteArray(key.getPublicExponent());
        privateExponent = BigIntegers.asUnsignedByteArray(key.getExponent());
        prime1 = BigIntegers.asUnsignedByteArray(key.getP());
        prime2 = BigIntegers.asUnsignedByteArray(key.getQ());
        exponent1 = BigIntegers.asUnsignedByteArray(key.getDP());
        exponent2 = BigIntegers.asUnsignedByteArray(key.getDQ());
        coefficient = BigIntegers.asUnsignedByteArray(key.getQInv());
    }

    /**
     * Every getter hands out the stored array itself, so a caller that writes into it changes this
     * key.
     */
    public byte[] getModulus() {
        return modulus;
    }

    public byte[] getPublicExponent() {
        return publicExponent;
    }

    public byte[] getPrivateExponent() {
        return privateExponent;
    }

    /**
     * p.
     */
    public byte[] getPrime1() {
        return prime1;
    }

    /**
     * q.
     */
    public byte[] getPrime2() {
        return prime2;
    }

    /**
     * d mod (p - 1).
     */
    public byte[] getExponent1() {
        return exponent1;
    }

    /**
     * d mod (q - 1).
     */
    public byte[] getExponent2() {
        return exponent2;
    }

    /**
     * q^-1 mod p.
     */
    public byte[] getCoefficient() {
        return coefficient;
    }
}
