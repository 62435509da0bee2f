package fm.icelink.webrtc;

import fm.ArrayExtensions;

/**
 * One plane of video data: a slice (index and length) of a byte array. Packed formats have one
 * plane; planar formats have one per component.
 */
public class VideoPlane {
    private byte[] _data;
    private int _index;
    private int _length;

    /** A plane over the whole array. */
    public VideoPlane(byte[] data) {
        // Index 0 and the array's length, so the plane covers every byte.
        this(data, 0, ArrayExtensions.getLength(data));
    }

    /**
     * Index and length are stored as given, not checked against the array.
     */
    public VideoPlane(byte[] data, int index, int length) {
        _data = data;
        _index = index;
        _length = length;
    }

    /**
     * The whole backing array, not just the slice; readers apply index and length.
     */
    public byte[] getData() {
        return _data;
    }

    /** Gets where the plane starts in the data. */
    public int getIndex() {
        return _index;
    }

    /** Gets the number of bytes in the plane. */
    public int getLength() {
        return _length;
    }
}
