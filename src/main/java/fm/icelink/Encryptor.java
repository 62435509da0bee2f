package fm.icelink;

import fm.BitAssistant;

import java.security.MessageDigest;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects outgoing and checks incoming RTP and RTCP with SRTP and SRTCP (RFC 3711): AES-128
 * counter mode or the null cipher, HMAC-SHA1 tags (80 or 32 bits for SRTP, always 80 for SRTCP),
 * no MKI, key derivation rate 0. Mode Null sends and reads plain RTP and RTCP. The local key and
 * salt protect what is sent, the remote ones check what is received.
 */
class Encryptor {
    private static final int RTCP_TAG_LENGTH = 10;

    private final EncryptionMode _encryptionMode;
    private final boolean _encrypt;
    private final int _rtpTagLength;
    /**
     * All four stay null under mode Null, and each method then passes packets through unchanged.
     */
    private SessionKeys _localRtp, _localRtcp, _remoteRtp, _remoteRtcp;
    /**
     * Index state per SSRC, kept apart by direction and by RTP versus RTCP. Entries are never
     * removed.
     */
    private final HashMap<Long, Context> _sendRtp = new HashMap<Long, Context>();
    private final HashMap<Long, Context> _sendRtcp = new HashMap<Long, Context>();
    private final HashMap<Long, Context> _receiveRtp = new HashMap<Long, Context>();
    private final HashMap<Long, Context> _receiveRtcp = new HashMap<Long, Context>();

    /**
     * Keys are 16 bytes and salts 14 bytes (master keys from SDES, or the DTLS-SRTP keying
     * material); all four are unused, and may be null, when the mode is Null. The protocol does
     * not change how packets are handled.
     */
    public Encryptor(StreamProtocol protocol, EncryptionMode encryptionMode, byte[] localKey, byte[] localSalt, byte[] remoteKey, byte[] remoteSalt) throws Exception {
        _encryptionMode = encryptionMode;
        _encrypt = encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.Aes128Weak;
        // Tag bytes: 4 for the 32-bit modes, 10 for the 80-bit ones.
        _rtpTagLength = (encryptionMode == EncryptionMode.Aes128Weak || encryptionMode == EncryptionMode.NullWeak) ? 4 : 10;
        if (encryptionMode != EncryptionMode.Null) {
            _localRtp = new SessionKeys(localKey, localSalt, 0);
            _localRtcp = new SessionKeys(localKey, localSalt, 3);
            _remoteRtp = new SessionKeys(remoteKey, remoteSalt, 0);
            _remoteRtcp = new SessionKeys(remoteKey, remoteSalt, 3);
        }
    }

    public EncryptionMode getEncryptionMode() {
        return _encryptionMode;
    }

    /**
     * Returns the SRTP packet: the RTP packet with its payload encrypted, then the tag.
     */
    public synchronized byte[] encryptRTP(RTPPacket packet) throws Exception {
        byte[] data = packet.getBytes();
        if (_localRtp == null) {
            return data;
        }
        long ssrc = packet.getSynchronizationSource();
        Context context = getContext(_sendRtp, ssrc);
        // Masked to 0-65535 whatever sign the value carries.
        int sequenceNumber = packet.getSequenceNumber() & 0xFFFF;
        // The 48-bit index is the rollover counter above the sequence number. For example, counter
        // 2 and sequence 5 give 2 * 65536 + 5 = 131077.
        long index = context.estimateIndex(sequenceNumber);
        // Updated before use so the rollover counter moves forward when the sequence number wraps.
        context.update(sequenceNumber, index);
        byte[] result = new byte[data.length + _rtpTagLength];
        System.arraycopy(data, 0, result, 0, data.length);
        if (_encrypt) {
            int headerLength = getRTPHeaderLength(data);
            // Only the payload is encrypted; the header stays readable.
            _localRtp.crypt(result, headerLength, data.length - headerLength, ssrc, index);
        }
        // The tag covers the header and encrypted payload plus the rollover counter. The 20-byte
        // HMAC is cut to the mode's tag length.
        System.arraycopy(_localRtp.tag(result, data.length, index >>> 16), 0, result, data.length, _rtpTagLength);
        return result;
    }

    /**
     * Returns the RTP packet, or null when the data is not RTP (RTCP packet types 192 to 223 are
     * left for decryptRTCP). Throws when the tag is wrong or the packet is a replay.
     */
    public synchronized RTPPacket decryptRTP(byte[] data) throws Exception {
        // 12 bytes is the fixed RTP header; anything shorter is not RTP.
        if (data.length < 12 || isRTCP(data)) {
            return null;
        }
        if (_remoteRtp == null) {
            return RTPPacket.parseBytes(data, data.length);
        }
        int length = data.length - _rtpTagLength;
        // Too short for header plus tag, or CSRCs and extension running into the tag: treated as
        // not RTP.
        if (length < 12 || getRTPHeaderLength(data) > length) {
            return null;
        }
        // The SSRC sits at bytes 8 to 11 and the sequence number at bytes 2 and 3.
        long ssrc = BitAssistant.toLongFromIntegerNetwork(data, 8);
        int sequenceNumber = BitAssistant.toIntegerFromShortNetwork(data, 2);
        Context context = getContext(_receiveRtp, ssrc);
        long index = context.estimateIndex(sequenceNumber);
        // Checked before the tag, so a replay is refused without computing the HMAC.
        if (context.isReplay(index)) {
            throw new Exception("SRTP packet replayed.");
        }
        byte[] tag = _remoteRtp.tag(data, length, index >>> 16);
        // MessageDigest.isEqual does not stop at the first differing byte.
        if (!MessageDigest.isEqual(BitAssistant.subArray(tag, 0, _rtpTagLength), BitAssistant.subArray(data, length, _rtpTagLength))) {
            throw new Exception("SRTP authentication failed.");
        }
        // Decrypted in a copy, leaving the caller's array as received.
        byte[] plain = BitAssistant.subArray(data, 0, length);
        if (_encrypt) {
            int headerLength = getRTPHeaderLength(plain);
            _remoteRtp.crypt(plain, headerLength, length - headerLength, ssrc, index);
        }
        // State moves only after the tag has been checked, so a forged or damaged packet cannot
        // shift the rollover counter or the replay window.
        context.update(sequenceNumber, index);
        context.markReceived(index);
        return RTPPacket.parseBytes(plain, length);
    }

    /**
     * Returns the SRTCP packet: the compound packet encrypted from its eighth byte on, the E flag
     * with the 31-bit SRTCP index, then the tag.
     */
    public synchronized byte[] encryptRTCP(RTCPPacket[] packets) throws Exception {
        byte[] data = RTCPPacket.getBytes(packets);
        if (_localRtcp == null) {
            return data;
        }
        // The sender SSRC of the first packet in the compound, at bytes 4 to 7.
        long ssrc = BitAssistant.toLongFromIntegerNetwork(data, 4);
        Context context = getContext(_sendRtcp, ssrc);
        // SRTCP carries its own index, counting from 0 per SSRC.
        long index = context.nextRtcpIndex();
        // Layout: the packet, then a 4-byte E flag and index, then a 10-byte tag.
        byte[] result = new byte[data.length + 4 + RTCP_TAG_LENGTH];
        System.arraycopy(data, 0, result, 0, data.length);
        if (_encrypt) {
            // The first 8 bytes, header and sender SSRC, stay readable.
            _localRtcp.crypt(result, 8, data.length - 8, ssrc, index);
        }
        // The E flag is set only when the payload was encrypted. For example, index 5 gives
        // 0x80000005 under AES and 0x00000005 otherwise.
        System.arraycopy(BitAssistant.getIntegerBytesFromLongNetwork((_encrypt ? 0x80000000L : 0) | index), 0, result, data.length, 4);
        // The tag covers packet and index word together, so neither can be altered alone.
        System.arraycopy(_localRtcp.tag(result, data.length + 4, -1), 0, result, data.length + 4, RTCP_TAG_LENGTH);
        return result;
    }

    /**
     * Returns the packets; null when the data is not RTCP, an empty array when the compound
     * packet cannot be parsed. Throws when the tag is wrong or the packet is a replay.
     */
    public synchronized RTCPPacket[] decryptRTCP(byte[] data) throws Exception {
        // 4 + 10 = 14 trailing bytes when SRTCP is in use.
        int trailer = _remoteRtcp == null ? 0 : 4 + RTCP_TAG_LENGTH;
        if (data.length < 8 + trailer || !isRTCP(data)) {
            return null;
        }
        if (_remoteRtcp == null) {
            return RTCPPacket.parseBytes(data);
        }
        int length = data.length - trailer;
        long ssrc = BitAssistant.toLongFromIntegerNetwork(data, 4);
        // The E flag and index word sits right before the tag.
        long eIndex = BitAssistant.toLongFromIntegerNetwork(data, length);
        long index = eIndex & 0x7FFFFFFFL;
        Context context = getContext(_receiveRtcp, ssrc);
        // No index estimate is needed here, since the sender wrote the index itself.
        if (context.isReplay(index)) {
            throw new Exception("SRTCP packet replayed.");
        }
        byte[] tag = _remoteRtcp.tag(data, length + 4, -1);
        if (!MessageDigest.isEqual(BitAssistant.subArray(tag, 0, RTCP_TAG_LENGTH), BitAssistant.subArray(data, length + 4, RTCP_TAG_LENGTH))) {
            throw new Exception("SRTCP authentication failed.");
        }
        byte[] plain = BitAssistant.subArray(data, 0, length);
        // The sender's E flag decides whether to decrypt, not the local cipher.
        if ((eIndex & 0x80000000L) != 0) {
            if (!_encrypt) {
                throw new Exception("SRTCP packet encrypted under a null-cipher mode.");
            }
            _remoteRtcp.crypt(plain, 8, length - 8, ssrc, index);
        }
        // Marked only after the tag is checked, as for SRTP.
        context.markReceived(index);
        return RTCPPacket.parseBytes(plain);
    }

    /**
     * RTCP packet types 200 to 204 and feedback 205, 206 fall in 192 to 223 of the second byte,
     * which RTP payload types do not use when RTP and RTCP share a port (RFC 5761 4).
     */
    private static boolean isRTCP(byte[] data) {
        // Needs at least 2 bytes; both callers check the length first.
        int type = data[1] & 0xFF;
        return type >= 192 && type <= 223;
    }

    private static int getRTPHeaderLength(byte[] data) {
        // Each CSRC adds 4 bytes, and the X flag adds a 4-byte extension header plus its length in
        // 32-bit words. For example, two CSRCs and a 3-word extension give 12 + 8 + 4 + 12 = 36.
        int length = 12 + 4 * (data[0] & 0x0F);
        // The extension length is read only when its header fits in the data.
        if ((data[0] & 0x10) != 0 && length + 4 <= data.length) {
            length += 4 + 4 * BitAssistant.toIntegerFromShortNetwork(data, length + 2);
        }
        return length;
    }

    /**
     * A source seen for the first time starts with fresh state.
     */
    private static Context getContext(HashMap<Long, Context> contexts, long ssrc) {
        Context context = contexts.get(ssrc);
        if (context == null) {
            context = new Context();
            contexts.put(ssrc, context);
        }
        return context;
    }

    /**
     * AES-CM key derivation (RFC 3711 4.3.1, kdr 0): length bytes of keystream under the master
     * key, starting from the master salt with the label XORed into its eighth byte.
     */
    static byte[] deriveKey(byte[] masterKey, byte[] masterSalt, int label, int length) throws Exception {
        byte[] iv = new byte[16];
        // The 14-byte salt fills the top of the counter; the low 2 bytes stay 0 and count blocks.
        System.arraycopy(masterSalt, 0, iv, 0, 14);
        // With kdr 0 the key id is the label followed by 48 zero bits, right-aligned against the
        // 112-bit salt, which puts the label on byte 7.
        iv[7] ^= (byte)label;
        byte[] key = new byte[length];
        keystream(createAes(masterKey), iv, key, 0, length);
        return key;
    }

    /**
     * XORs length bytes of data from offset with the AES counter-mode keystream that starts at
     * the 128-bit counter iv (RFC 3711 4.1.1).
     */
    static void keystream(Cipher aes, byte[] iv, byte[] data, int offset, int length) throws Exception {
        byte[] counter = iv.clone();
        // The last block may be partial; only its leading bytes are used.
        for (int done = 0; done < length; done += 16) {
            byte[] block = aes.doFinal(counter);
            for (int i = 0; i < 16 && done + i < length; i++) {
                data[offset + done + i] ^= block[i];
            }
            // Big-endian increment of the whole 128-bit counter, carrying left while a byte wraps
            // to 0.
            for (int i = 15; i >= 0 && ++counter[i] == 0; i--) {
            }
        }
    }

    static Cipher createAes(byte[] key) throws Exception {
        // ECB on single blocks is the plain AES block function; keystream builds counter mode on
        // top.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return aes;
    }

    /**
     * The session keys of one direction for SRTP (labels 0, 1, 2) or SRTCP (labels 3, 4, 5).
     */
    private static class SessionKeys {
        private final Cipher _aes;
        private final byte[] _salt;
        private final Mac _hmac;

        SessionKeys(byte[] masterKey, byte[] masterSalt, int firstLabel) throws Exception {
            // A 16-byte cipher key, a 20-byte HMAC key and a 14-byte session salt.
            _aes = createAes(deriveKey(masterKey, masterSalt, firstLabel, 16));
            // One Mac is reused for every tag; Encryptor's synchronized methods keep calls from
            // overlapping.
            _hmac = Mac.getInstance("HmacSHA1");
            _hmac.init(new SecretKeySpec(deriveKey(masterKey, masterSalt, firstLabel + 1, 20), "HmacSHA1"));
            _salt = deriveKey(masterKey, masterSalt, firstLabel + 2, 14);
        }

        /**
         * IV = (salt * 2^16) XOR (SSRC * 2^64) XOR (index * 2^16).
         */
        void crypt(byte[] data, int offset, int length, long ssrc, long index) throws Exception {
            byte[] iv = new byte[16];
            System.arraycopy(_salt, 0, iv, 0, 14);
            // The SSRC lands on bytes 4 to 7, and the low 48 bits of the index on bytes 8 to 13.
            byte[] ssrcBytes = BitAssistant.getIntegerBytesFromLongNetwork(ssrc);
            byte[] indexBytes = BitAssistant.getLongBytesNetwork(index);
            for (int i = 0; i < 4; i++) {
                iv[4 + i] ^= ssrcBytes[i];
            }
            for (int i = 0; i < 6; i++) {
                iv[8 + i] ^= indexBytes[2 + i];
            }
            keystream(_aes, iv, data, offset, length);
        }

        /**
         * HMAC-SHA1 of the first length bytes, followed for SRTP by the 32-bit rollover counter
         * (pass -1 for SRTCP, whose index is already inside the authenticated bytes).
         */
        byte[] tag(byte[] data, int length, long rolloverCounter) {
            _hmac.update(data, 0, length);
            if (rolloverCounter >= 0) {
                _hmac.update(BitAssistant.getIntegerBytesFromLongNetwork(rolloverCounter));
            }
            // doFinal also resets the Mac for the next tag.
            return _hmac.doFinal();
        }
    }

    /**
     * The index state of one source in one direction: rollover counter and highest sequence
     * number (RFC 3711 3.3.1), the replay window of 64 (3.3.2), and the next SRTCP index.
     */
    private static class Context {
        private boolean _started;
        private long _rolloverCounter;
        private int _highestSequenceNumber;
        private boolean _received;
        private long _highestIndex;
        private long _window;
        private long _nextRtcpIndex;

        long estimateIndex(int sequenceNumber) {
            if (!_started) {
                // The first packet of a source counts as rollover 0.
                return sequenceNumber;
            }
            long v = _rolloverCounter;
            // Picks the rollover counter that puts the index nearest the highest seen. Example:
            // the highest is 65530 under counter 0, then sequence 3 arrives; since 65530 - 32768 >
            // 3, the counter becomes 1 and the index 65539.
            if (_highestSequenceNumber < 32768) {
                if (sequenceNumber - _highestSequenceNumber > 32768) {
                    v = (_rolloverCounter - 1) & 0xFFFFFFFFL;
                }
            }
            else if (_highestSequenceNumber - 32768 > sequenceNumber) {
                v = (_rolloverCounter + 1) & 0xFFFFFFFFL;
            }
            return (v << 16) | sequenceNumber;
        }

        void update(int sequenceNumber, long index) {
            long v = index >>> 16;
            // A new rollover counter is taken only when it is exactly one ahead; an index from the
            // previous period leaves the state as it is.
            if (!_started || v == ((_rolloverCounter + 1) & 0xFFFFFFFFL)) {
                _started = true;
                _rolloverCounter = v;
                _highestSequenceNumber = sequenceNumber;
            }
            else if (v == _rolloverCounter && sequenceNumber > _highestSequenceNumber) {
                _highestSequenceNumber = sequenceNumber;
            }
        }

        boolean isReplay(long index) {
            long behind = _highestIndex - index;
            // Nothing received yet, or above the highest index: the packet is new.
            if (!_received || behind < 0) {
                return false;
            }
            // Bit n of the window means highest - n was received. Anything 64 or more behind is
            // refused even if never seen.
            return behind >= 64 || ((_window >>> behind) & 1) != 0;
        }

        void markReceived(long index) {
            long ahead = index - _highestIndex;
            if (!_received || ahead > 0) {
                // Shifts the window by the jump; a jump of 64 or more starts over with only the
                // new bit.
                _window = (_received && ahead < 64) ? (_window << ahead) | 1 : 1;
                _highestIndex = index;
                _received = true;
            }
            else {
                // Below the highest, set its bit; for example, highest 100 and index 97 set bit 3.
                // isReplay runs first, so the gap is under 64.
                _window |= 1L << -ahead;
            }
        }

        long nextRtcpIndex() {
            long index = _nextRtcpIndex;
            // Wraps to 0 after 2^31 - 1, the largest value the 31-bit field holds.
            _nextRtcpIndex = (_nextRtcpIndex + 1) & 0x7FFFFFFFL;
            return index;
        }
    }
}
