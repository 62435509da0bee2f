package fm.icelink.webrtc.applet;

import fm.Log;
import fm.icelink.webrtc.VideoBuffer;
import fm.icelink.webrtc.VideoCaptureInitializeArgs;
import fm.icelink.webrtc.VideoCaptureProvider;
import fm.icelink.webrtc.VideoFormat;
import fm.icelink.webrtc.VideoPlane;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Base of the applet's video sources. While running, a thread grabs an image from the source at
 * the desired frame rate (15 when none is asked for), scales it to the desired size (when one is
 * asked for) and raises it as a BGR frame, black while muted. Each frame also goes to the
 * preview, the page's container for local video, black while the preview is muted.
 */
abstract class RemotingVideoCaptureProvider extends VideoCaptureProvider {
    private final RemotingVideoRenderProvider _preview;
    private volatile Thread _thread;

    protected RemotingVideoCaptureProvider(RemotingVideoRenderProvider preview) {
        _preview = preview;
    }

    /**
     * Gets the render provider that shows the local video in the page.
     */
    public RemotingVideoRenderProvider getPreview() {
        return _preview;
    }

    @Override
    public Object getPreviewControl() {
        return _preview.getControl();
    }

    /** The first device; a computer's sources have no front or rear. */
    @Override
    public int getFrontDeviceNumber() {
        return 0;
    }

    @Override
    public int getRearDeviceNumber() {
        return 0;
    }

    @Override
    public void initialize(VideoCaptureInitializeArgs captureArgs) {
    }

    /** Opens the desired device; false when there is no such device. */
    protected abstract boolean open() throws Exception;

    /** Gets the next image of the open device; null when there is none yet. */
    protected abstract BufferedImage grab() throws Exception;

    /** Closes the device. */
    protected abstract void close();

    /**
     * Gets the desired device number, or 0 when none is asked for.
     */
    protected int getDesiredDevice() {
        return getDesiredDeviceNumber().getHasValue() ? getDesiredDeviceNumber().getValue() : 0;
    }

    @Override
    public boolean start() throws Exception {
        // When no device opens, no thread is started.
        if (!open()) {
            return false;
        }
        final RemotingVideoCaptureProvider provider = this;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                provider.run();
            }
        }, getLabel());
        thread.setDaemon(true);
        _thread = thread;
        thread.start();
        return true;
    }

    private void run() {
        // Whole milliseconds: 15 fps gives 66 ms and 30 fps gives 33 ms.
        long interval = 1000 / (getDesiredFrameRate() > 0 ? getDesiredFrameRate() : 15);
        // The loop ends after the current frame once stop() clears _thread or a later start()
        // replaces it.
        while (_thread == Thread.currentThread()) {
            // The deadline is taken before grab(), so grabbing and sending count toward the
            // interval. A frame that takes longer makes the next one start at once.
            long next = System.currentTimeMillis() + interval;
            try {
                BufferedImage image = grab();
                if (image != null) {
                    // A muted frame keeps the image's size but is black, so receivers see no
                    // change of resolution.
                    VideoBuffer frame = toBuffer(image, getIsMuted());
                    raiseFrame(frame);
                    // The preview shows the sent frame unless only the preview is muted; then it
                    // gets a separate black frame.
                    _preview.render(getIsPreviewMuted() ? toBuffer(image, true) : frame);
                }
            }
            catch (Exception ex) {
                Log.error("Could not capture video.", ex);
            }
            try {
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            }
            catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * Draws the image, at the desired size or its own (less an odd pixel), into a BGR frame;
     * a blank one leaves it black.
     */
    private VideoBuffer toBuffer(BufferedImage image, boolean blank) throws Exception {
        boolean desired = getDesiredWidth() > 0 && getDesiredHeight() > 0;
        // & ~1 clears the low bit, so 641x481 becomes 640x480.
        int width = (desired ? getDesiredWidth() : image.getWidth()) & ~1;
        int height = (desired ? getDesiredHeight() : image.getHeight()) & ~1;
        // A new image for each frame, so every VideoBuffer has its own bytes.
        BufferedImage bgr = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        if (!blank) {
            Graphics graphics = bgr.getGraphics();
            graphics.drawImage(image, 0, 0, width, height, null);
            graphics.dispose();
        }
        return new VideoBuffer(width, height, new VideoPlane(((DataBufferByte)bgr.getRaster().getDataBuffer()).getData()), VideoFormat.BGR);
    }

    @Override
    public void stop() throws Exception {
        Thread thread = _thread;
        _thread = null;
        // Not interrupted: an interrupt could close a socket the frame is being sent on.
        if (thread != null && thread != Thread.currentThread()) {
            // Joined only from another thread; a stop() on the capture thread itself would
            // otherwise wait for itself forever. close() follows the join, so grab() never runs on
            // a closed device.
            thread.join();
        }
        close();
    }

    @Override
    public void destroy() throws Exception {
        stop();
    }
}
