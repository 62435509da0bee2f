package fm.icelink.webrtc;

import fm.ManagedThread;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;

/**
 * Base for audio, video and data-channel codecs: the encoding name, clock rate and payload type a
 * codec was created for, and the flags that let destroy wait for an encode or decode in progress.
 */
public abstract class Codec {
    /** Set once destroy begins; encode and decode return nothing after that. */
    volatile boolean __destroying;
    /** True while an encode runs. */
    volatile boolean __encoding;
    /** True while a decode runs. */
    volatile boolean __decoding;

    private boolean _initialized;
    private Object _initializedLock = new Object();
    private String _encodingName;
    private int _clockRate;
    /**
     * -1 marks no payload type yet; RTP payload types run from 0 to 127.
     */
    private int _payloadType = -1;

    protected Codec() {
    }

    public String getEncodingName() {
        return _encodingName;
    }

    public int getClockRate() {
        return _clockRate;
    }

    /** Gets the RTP payload type; -1 until one is negotiated. */
    public int getPayloadType() {
        return _payloadType;
    }

    public void setPayloadType(int value) {
        _payloadType = value;
    }

    /**
     * Takes the encoding name and clock rate. The use, conference, link and peer (the link and
     * peer are null for an encoder shared by several peers) say what the instance is created for;
     * the base keeps none of them. Returns false, changing nothing, when already initialized.
     */
    boolean initializeBase(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState, String encodingName, int clockRate) throws Exception {
        // Checked before the lock, so a bad call throws without marking the codec initialized.
        if (encodingName == null) {
            throw new Exception("Encoding name cannot be null.");
        }
        if (clockRate <= 0) {
            throw new Exception("Invalid clock rate.");
        }
        // Only the caller that claims the flag under the lock goes on to set the name and clock
        // rate.
        synchronized (_initializedLock) {
            if (_initialized) {
                return false;
            }
            _initialized = true;
        }
        _encodingName = encodingName;
        _clockRate = clockRate;
        return true;
    }

    /** Handles RTCP from the peer (for example a picture loss indication). */
    public abstract void processRTCP(RTCPPacket[] packets);

    /** Releases what the codec holds. */
    public abstract void destroy() throws Exception;

    /**
     * Marks the codec as destroying, waits for an encode or decode in progress to end, then
     * destroys it. Only the first call destroys; later calls return false.
     */
    boolean destroyInternal() throws Exception {
        // Shares the lock with initialization, so two destroy calls cannot both pass this check.
        synchronized (_initializedLock) {
            if (__destroying) {
                return false;
            }
            __destroying = true;
        }
        // Polls each millisecond. Encode and decode recheck the destroying flag after raising
        // their own, so none can start once this loop sees both flags clear.
        while (__encoding || __decoding) {
            ManagedThread.sleep(1);
        }
        destroy();
        return true;
    }
}
