package fm.icelink.webrtc;

/**
 * How a layout manager places the local frame among the remote frames.
 */
public enum LayoutMode {
    /**
     * The local frame is a block at the alignment, and the remote frames fill the space left over.
     */
    Block,

    /**
     * The remote frames fill the layout, and the local frame floats above them at the alignment.
     */
    FloatLocal,

    /**
     * The local frame fills the layout, and the remote frames float above it at the alignment.
     */
    FloatRemote,

    /**
     * The local and remote frames share one grid; the alignment picks the local frame's cell.
     */
    Inline
}
