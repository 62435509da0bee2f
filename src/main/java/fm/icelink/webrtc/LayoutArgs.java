/*
 * Carries the result of one layout pass together with its inputs, each as a plain field that is
 * stored and returned unchanged, with no checks tying the fields to one another.
 */
package fm.icelink.webrtc;

/**
 * Arguments for the OnLayout event: the layout just computed and what it was computed for.
 */
public class LayoutArgs extends fm.Dynamic {
    private Layout _layout;
    /**
     * Size in pixels of the area laid out; each frame's coordinates count from its top-left
     * corner.
     */
    private int _layoutWidth;
    private int _layoutHeight;
    /**
     * Kept apart from the layout, so nothing here ties it to the length of getRemoteFrames.
     */
    private int _remoteCount;
    private BaseLayoutManager _layoutManager;

    public Layout getLayout() {
        return _layout;
    }

    public void setLayout(Layout value) {
        _layout = value;
    }

    public int getLayoutWidth() {
        return _layoutWidth;
    }

    public void setLayoutWidth(int value) {
        _layoutWidth = value;
    }

    public int getLayoutHeight() {
        return _layoutHeight;
    }

    public void setLayoutHeight(int value) {
        _layoutHeight = value;
    }

    public int getRemoteCount() {
        return _remoteCount;
    }

    public void setRemoteCount(int value) {
        _remoteCount = value;
    }

    public BaseLayoutManager getLayoutManager() {
        return _layoutManager;
    }

    public void setLayoutManager(BaseLayoutManager value) {
        _layoutManager = value;
    }
}
