package fm.icelink.webrtc;

/**
 * Where a layout places its block or floating frames, or the local frame in an inline grid.
 */
public enum LayoutAlignment {
    /**
     * Nine positions: three rows from the top, each read left to right.
     */
    TopLeft,
    Top,
    TopRight,
    Left,
    Center,
    Right,
    BottomLeft,
    Bottom,
    BottomRight
}
