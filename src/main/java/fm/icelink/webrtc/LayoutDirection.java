package fm.icelink.webrtc;

/**
 * The direction in which a layout fills its grid: rows first (Horizontal) or columns first (Vertical).
 */
public enum LayoutDirection {
    Horizontal,
    /**
     * Columns first: each column is filled before the next one starts.
     */
    Vertical
}
