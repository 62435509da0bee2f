package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.Dynamic;

import java.util.HashMap;

/**
 * A frame of 16-bit PCM audio (see SoundUtility): a slice (index and length) of a byte array,
 * with the frames a decoder held back before it, and the encodings made of it per codec key.
 */
public class AudioBuffer extends Dynamic {
    private byte[] _data;
    private int _index;
    private int _length;
    private AudioBuffer[] _previousBuffers;
    /**
     * Guarded by its own monitor; a key mapped to null still counts as encoded.
     */
    private HashMap<String, byte[][]> _encodedData = new HashMap<String, byte[][]>();

    /** A buffer over the whole array. */
    public AudioBuffer(byte[] data) {
        this(data, 0, ArrayExtensions.getLength(data));
    }

    /**
     * Index and length are stored unchecked against the array's size.
     */
    public AudioBuffer(byte[] data, int index, int length) {
        _data = data;
        _index = index;
        _length = length;
    }

    public byte[] getData() {
        return _data;
    }

    public void setData(byte[] value) {
        _data = value;
    }

    /** Gets where the audio starts in the data. */
    public int getIndex() {
        return _index;
    }

    public void setIndex(int value) {
        _index = value;
    }

    /** Gets the number of bytes of audio. */
    public int getLength() {
        return _length;
    }

    public void setLength(int value) {
        _length = value;
    }

    /** Gets the frames to play before this one, or null. */
    public AudioBuffer[] getPreviousBuffers() {
        return _previousBuffers;
    }

    public void setPreviousBuffers(AudioBuffer[] value) {
        _previousBuffers = value;
    }

    /** Replaces the audio with silence. */
    public void mute() {
        // Only the slice is zeroed, and zero samples are silence in 16-bit PCM; bytes outside the
        // slice keep their values.
        BitAssistant.set(_data, _index, _length, (byte)0);
    }

    /** A buffer over other data that keeps this buffer's previous buffers. */
    public AudioBuffer clone(byte[] data, int index, int length) {
        AudioBuffer buffer = new AudioBuffer(data, index, length);
        // The same previous-buffers array is shared, not copied, so changing its elements affects
        // both buffers.
        buffer.setPreviousBuffers(getPreviousBuffers());
        return buffer;
    }

    /**
     * Encodes at most once per codec key and keeps the packets. The result is kept even when it
     * is null (the codec buffered the audio for its next packet), so a second render with the same
     * key does not feed the same audio to the codec twice.
     */
    byte[][] encode(AudioCodec codec) throws Exception {
        // The encode call runs inside the lock, so two threads rendering this buffer with one
        // codec encode only once; encodes for different keys also wait on each other.
        synchronized (_encodedData) {
            String key = codec.getKey();
            // containsKey rather than a null check, so a kept null result is not encoded again.
            if (!_encodedData.containsKey(key)) {
                _encodedData.put(key, codec.encodeInternal(this));
            }
            return _encodedData.get(key);
        }
    }

    /** Returns the packets encode made for the key, or null. It never encodes. */
    byte[][] getEncodedData(String registrationKey) {
        synchronized (_encodedData) {
            return _encodedData.get(registrationKey);
        }
    }
}
