package fm.icelink.webrtc;

/**
 * A rectangle inside a layout, in pixels from the layout's top-left corner.
 */
public class LayoutFrame {
    private int _x;
    private int _y;
    private int _width;
    private int _height;

    /**
     * x and y can be negative, as for content scaled to Cover.
     */
    public LayoutFrame(int x, int y, int width, int height) {
        _x = x;
        _y = y;
        _width = width;
        _height = height;
    }

    public int getX() {
        return _x;
    }

    public void setX(int value) {
        _x = value;
    }

    public int getY() {
        return _y;
    }

    public void setY(int value) {
        _y = value;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    /**
     * Returns where content of the inner size is drawn in an outer area. Stretch fills the area;
     * Contain fits the whole content inside it, centred, keeping the aspect ratio; Cover fills the
     * area, centred, keeping the aspect ratio, so the overflow lies outside (negative x or y).
     * Example: 640x480 content in a 200x100 area is 133x100 at x 33 (Contain) or 200x150 at
     * y -25 (Cover).
     */
    public static LayoutFrame getScaledFrame(LayoutScale scale, int outerWidth, int outerHeight, int innerWidth, int innerHeight) {
        // For the other scales, inner width and height must be above 0. A 0 can reach the integer
        // division below, which throws ArithmeticException.
        if (scale == LayoutScale.Stretch) {
            return new LayoutFrame(0, 0, outerWidth, outerHeight);
        }
        // the area is wider than the content when outerWidth / outerHeight > innerWidth / innerHeight.
        boolean areaWider = (long)outerWidth * innerHeight > (long)outerHeight * innerWidth;
        int width;
        int height;
        // Contain on a wider area and Cover on a taller one both fit the height.
        if (areaWider == (scale == LayoutScale.Contain)) {
            // fit the height, scale the width.
            height = outerHeight;
            // Computed in long so that large sizes cannot overflow int; 640 * 100 / 480 = 133,
            // rounded down.
            width = (int)((long)innerWidth * outerHeight / innerHeight);
        } else {
            // fit the width, scale the height.
            width = outerWidth;
            // 480 * 200 / 640 = 150 for the Cover example.
            height = (int)((long)innerHeight * outerWidth / innerWidth);
        }
        return new LayoutFrame((outerWidth - width) / 2, (outerHeight - height) / 2, width, height);
    }
}
