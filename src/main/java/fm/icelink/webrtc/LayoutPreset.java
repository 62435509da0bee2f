package fm.icelink.webrtc;

/**
 * The settings a layout manager lays frames out by: the mode, alignment and direction, and the
 * sizes and margins of block, floating and grid frames. A size in pixels wins over its percent
 * when it is above 0.
 */
public class LayoutPreset {
    /**
     * Defaults: one shared grid, filled rows first, with the local frame in the top-left cell.
     */
    private LayoutMode _mode = LayoutMode.Inline;
    private LayoutAlignment _alignment = LayoutAlignment.TopLeft;
    private LayoutDirection _direction = LayoutDirection.Horizontal;
    /**
     * Every size and margin starts at 0, both in pixels and as a fraction.
     */
    private int _inlineMargin;
    private int _blockWidth;
    private int _blockHeight;
    private double _blockWidthPercent;
    private double _blockHeightPercent;
    private int _blockMarginX;
    private int _blockMarginY;
    private double _blockMarginXPercent;
    private double _blockMarginYPercent;
    private int _floatWidth;
    private int _floatHeight;
    private double _floatWidthPercent;
    private double _floatHeightPercent;
    private int _floatMarginX;
    private int _floatMarginY;
    private double _floatMarginXPercent;
    private double _floatMarginYPercent;

    /**
     * Gets the preset of a video call on a phone: the remote frames fill the layout and the local
     * frame floats in the bottom-right corner at a fifth of the layout's size.
     */
    public static LayoutPreset getFacetime() {
        // On a 1280x720 layout this gives a 256x144 local frame, about 26 pixels from the right
        // edge and 14 from the bottom.
        LayoutPreset preset = new LayoutPreset();
        preset.setMode(LayoutMode.FloatLocal);
        preset.setAlignment(LayoutAlignment.BottomRight);
        preset.setDirection(LayoutDirection.Horizontal);
        // These are fractions, not percents: 0.2 is a fifth.
        preset.setFloatWidthPercent(0.2);
        preset.setFloatHeightPercent(0.2);
        preset.setFloatMarginXPercent(0.02);
        preset.setFloatMarginYPercent(0.02);
        return preset;
    }

    /**
     * Copies every setting of this preset into the given one.
     */
    public void copyToPreset(LayoutPreset preset) {
        // Sets all 20 settings. A setting added to this class must be added here too, or copies
        // drop it. A null preset throws NullPointerException.
        preset.setMode(getMode());
        preset.setAlignment(getAlignment());
        preset.setDirection(getDirection());
        preset.setInlineMargin(getInlineMargin());
        preset.setBlockWidth(getBlockWidth());
        preset.setBlockHeight(getBlockHeight());
        preset.setBlockWidthPercent(getBlockWidthPercent());
        preset.setBlockHeightPercent(getBlockHeightPercent());
        preset.setBlockMarginX(getBlockMarginX());
        preset.setBlockMarginY(getBlockMarginY());
        preset.setBlockMarginXPercent(getBlockMarginXPercent());
        preset.setBlockMarginYPercent(getBlockMarginYPercent());
        preset.setFloatWidth(getFloatWidth());
        preset.setFloatHeight(getFloatHeight());
        preset.setFloatWidthPercent(getFloatWidthPercent());
        preset.setFloatHeightPercent(getFloatHeightPercent());
        preset.setFloatMarginX(getFloatMarginX());
        preset.setFloatMarginY(getFloatMarginY());
        preset.setFloatMarginXPercent(getFloatMarginXPercent());
        preset.setFloatMarginYPercent(getFloatMarginYPercent());
    }

    public LayoutMode getMode() {
        return _mode;
    }

    public void setMode(LayoutMode value) {
        _mode = value;
    }

    public LayoutAlignment getAlignment() {
        return _alignment;
    }

    public void setAlignment(LayoutAlignment value) {
        _alignment = value;
    }

    public LayoutDirection getDirection() {
        return _direction;
    }

    public void setDirection(LayoutDirection value) {
        _direction = value;
    }

    /**
     * Gets the space in pixels between neighbouring frames of a grid.
     */
    public int getInlineMargin() {
        return _inlineMargin;
    }

    /**
     * Stored as given; no setter in this class checks its value.
     */
    public void setInlineMargin(int value) {
        _inlineMargin = value;
    }

    /**
     * Gets the block frame's width in pixels; when 0, BlockWidthPercent applies.
     */
    public int getBlockWidth() {
        return _blockWidth;
    }

    /**
     * A value above 0 overrides BlockWidthPercent.
     */
    public void setBlockWidth(int value) {
        _blockWidth = value;
    }

    /**
     * Gets the block frame's height in pixels; when 0, BlockHeightPercent applies.
     */
    public int getBlockHeight() {
        return _blockHeight;
    }

    public void setBlockHeight(int value) {
        _blockHeight = value;
    }

    /**
     * Gets the block frame's width as a fraction of the layout width (0.25 is a quarter).
     */
    public double getBlockWidthPercent() {
        return _blockWidthPercent;
    }

    /**
     * A fraction of the layout width, so a quarter is 0.25, not 25.
     */
    public void setBlockWidthPercent(double value) {
        _blockWidthPercent = value;
    }

    /**
     * Gets the block frame's height as a fraction of the layout height.
     */
    public double getBlockHeightPercent() {
        return _blockHeightPercent;
    }

    public void setBlockHeightPercent(double value) {
        _blockHeightPercent = value;
    }

    /**
     * Gets the space in pixels beside the block frame; when 0, BlockMarginXPercent applies.
     */
    public int getBlockMarginX() {
        return _blockMarginX;
    }

    /**
     * A value above 0 overrides BlockMarginXPercent.
     */
    public void setBlockMarginX(int value) {
        _blockMarginX = value;
    }

    /**
     * Gets the space in pixels above or below the block frame; when 0, BlockMarginYPercent applies.
     */
    public int getBlockMarginY() {
        return _blockMarginY;
    }

    public void setBlockMarginY(int value) {
        _blockMarginY = value;
    }

    /**
     * The fraction used for the side margin when BlockMarginX is 0.
     */
    public double getBlockMarginXPercent() {
        return _blockMarginXPercent;
    }

    public void setBlockMarginXPercent(double value) {
        _blockMarginXPercent = value;
    }

    /**
     * The fraction used for the top or bottom margin when BlockMarginY is 0.
     */
    public double getBlockMarginYPercent() {
        return _blockMarginYPercent;
    }

    public void setBlockMarginYPercent(double value) {
        _blockMarginYPercent = value;
    }

    /**
     * Gets a floating frame's width in pixels; when 0, FloatWidthPercent applies.
     */
    public int getFloatWidth() {
        return _floatWidth;
    }

    /**
     * A value above 0 overrides FloatWidthPercent.
     */
    public void setFloatWidth(int value) {
        _floatWidth = value;
    }

    /**
     * Gets a floating frame's height in pixels; when 0, FloatHeightPercent applies.
     */
    public int getFloatHeight() {
        return _floatHeight;
    }

    /**
     * A value above 0 overrides FloatHeightPercent.
     */
    public void setFloatHeight(int value) {
        _floatHeight = value;
    }

    /**
     * Gets a floating frame's width as a fraction of the layout width.
     */
    public double getFloatWidthPercent() {
        return _floatWidthPercent;
    }

    /**
     * 0.2 gives a floating frame a fifth of the layout width.
     */
    public void setFloatWidthPercent(double value) {
        _floatWidthPercent = value;
    }

    /**
     * Gets a floating frame's height as a fraction of the layout height.
     */
    public double getFloatHeightPercent() {
        return _floatHeightPercent;
    }

    public void setFloatHeightPercent(double value) {
        _floatHeightPercent = value;
    }

    /**
     * Gets the space in pixels between the floating frames and the layout's side edge; when 0, FloatMarginXPercent applies.
     */
    public int getFloatMarginX() {
        return _floatMarginX;
    }

    /**
     * A value above 0 overrides FloatMarginXPercent.
     */
    public void setFloatMarginX(int value) {
        _floatMarginX = value;
    }

    /**
     * Gets the space in pixels between the floating frames and the layout's top or bottom edge; when 0, FloatMarginYPercent applies.
     */
    public int getFloatMarginY() {
        return _floatMarginY;
    }

    public void setFloatMarginY(int value) {
        _floatMarginY = value;
    }

    /**
     * The fraction used for the side margin when FloatMarginX is 0; getFacetime sets 0.02.
     */
    public double getFloatMarginXPercent() {
        return _floatMarginXPercent;
    }

    public void setFloatMarginXPercent(double value) {
        _floatMarginXPercent = value;
    }

    /**
     * The fraction used for the top or bottom margin when FloatMarginY is 0.
     */
    public double getFloatMarginYPercent() {
        return _floatMarginYPercent;
    }

    public void setFloatMarginYPercent(double value) {
        _floatMarginYPercent = value;
    }
}
