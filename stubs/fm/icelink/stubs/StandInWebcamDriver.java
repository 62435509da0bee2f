package fm.icelink.stubs;

import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the camera (a webcam-capture WebcamDriver), on the test and example classpath
 * only; the host sets it with Webcam.setDriver(new StandInWebcamDriver()) before any camera is
 * looked up. Its one device, "Stand-in camera", has the view sizes 160x120 and 320x240 and its
 * frames are solid red.
 */
public class StandInWebcamDriver implements WebcamDriver {
    public static final String NAME = "Stand-in camera";

    private final WebcamDevice device = new WebcamDevice() {
        private final Dimension[] sizes = { new Dimension(160, 120), new Dimension(320, 240) };
        private Dimension size = sizes[0];
        private volatile boolean open;

        public String getName() { return NAME; }
        public Dimension[] getResolutions() { return sizes; }
        public Dimension getResolution() { return size; }
        public void setResolution(Dimension value) { size = value; }
        public void open() { open = true; }
        public void close() { open = false; }
        public void dispose() { open = false; }
        public boolean isOpen() { return open; }

        public BufferedImage getImage() {
            if (!open) {
                return null;
            }
            BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(Color.RED);
            graphics.fillRect(0, 0, size.width, size.height);
            graphics.dispose();
            return image;
        }
    };

    public List<WebcamDevice> getDevices() {
        return Collections.singletonList(device);
    }

    public boolean isThreadSafe() {
        return true;
    }
}
