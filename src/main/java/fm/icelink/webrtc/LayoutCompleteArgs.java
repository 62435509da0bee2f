package fm.icelink.webrtc;

/**
 * Arguments for the OnLayoutComplete event, raised after a layout manager has applied a layout.
 */
public class LayoutCompleteArgs extends fm.Dynamic {
    /**
     * The layout manager that has just applied its layout.
     */
    private BaseLayoutManager _layoutManager;

    public BaseLayoutManager getLayoutManager() {
        return _layoutManager;
    }

    public void setLayoutManager(BaseLayoutManager value) {
        _layoutManager = value;
    }
}
