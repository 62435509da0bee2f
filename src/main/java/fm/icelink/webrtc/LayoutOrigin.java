package fm.icelink.webrtc;

/**
 * The corner of the container that a layout's coordinates start from.
 */
public enum LayoutOrigin {
    /**
     * Each value names the corner where x and y are 0.
     */
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight
}
