package fm.icelink.webrtc;

/**
 * The pixel layout of a video buffer: packed 3-byte (RGB, BGR) and 4-byte (ARGB, ABGR, RGBA,
 * BGRA) formats in byte order, planar 4:2:0 (I420, YV12), semi-planar 4:2:0 (NV12, NV21), or
 * Custom for data in no listed layout, such as a frame that is still encoded.
 */
public enum VideoFormat {
    RGB,
    BGR,
    ARGB,
    ABGR,
    RGBA,
    BGRA,
    /**
     * I420 and YV12 differ only in chroma plane order: U before V in I420, V before U in YV12.
     */
    I420,
    YV12,
    /**
     * NV12 interleaves U then V in its second plane; NV21 interleaves V then U.
     */
    NV12,
    NV21,
    Custom
}
