/*
 * Opens the camera at the desired device number from the list the webcam-capture library reports,
 * and before opening it picks the view size that VideoCaptureProvider.getClosestSize rates nearest
 * to the desired width and height. Each grab then returns that camera's current image. The opened
 * camera is kept in _webcam from a successful open until close, and getLabel reads it to name the
 * camera while one is open.
 */
package fm.icelink.webrtc.applet;

import com.github.sarxos.webcam.Webcam;
import fm.icelink.webrtc.VideoCaptureProvider;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Video from a camera, through the webcam-capture library. Device numbers index the cameras the
 * library finds; the camera's view size closest to the desired size is used.
 */
class RemotingSarxosVideoCaptureProvider extends RemotingVideoCaptureProvider {
    /**
     * Null until open succeeds and again after close; grab dereferences it, so grab must only run
     * after a successful open.
     */
    private Webcam _webcam;

    public RemotingSarxosVideoCaptureProvider(RemotingVideoRenderProvider preview) {
        super(preview);
    }

    @Override
    public String[] getDeviceNames() {
        List<Webcam> webcams = Webcam.getWebcams();
        String[] names = new String[webcams.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = webcams.get(i).getName();
        }
        return names;
    }

    @Override
    public String getLabel() {
        Webcam webcam = _webcam;
        return webcam == null ? "Camera" : webcam.getName();
    }

    @Override
    protected boolean open() {
        List<Webcam> webcams = Webcam.getWebcams();
        int deviceNumber = getDesiredDevice();
        // A number past the list, such as 2 with two cameras, makes the start return false instead
        // of throwing.
        if (deviceNumber < 0 || deviceNumber >= webcams.size()) {
            return false;
        }
        Webcam webcam = webcams.get(deviceNumber);
        Dimension[] sizes = webcam.getViewSizes();
        // The size is changed only when both desired dimensions are positive and the camera
        // reports sizes; otherwise the camera keeps its own. The sizes are split into parallel
        // width and height arrays so the returned index selects the matching Dimension.
        if (getDesiredWidth() > 0 && getDesiredHeight() > 0 && sizes.length > 0) {
            int[] widths = new int[sizes.length];
            int[] heights = new int[sizes.length];
            for (int i = 0; i < sizes.length; i++) {
                widths[i] = sizes[i].width;
                heights[i] = sizes[i].height;
            }
            webcam.setViewSize(sizes[VideoCaptureProvider.getClosestSize(getDesiredWidth(), getDesiredHeight(), widths, heights)]);
        }
        if (!webcam.open()) {
            return false;
        }
        // Stored only after the camera opened, so a failed open leaves the provider closed.
        _webcam = webcam;
        setDeviceNumber(deviceNumber);
        return true;
    }

    @Override
    protected BufferedImage grab() {
        return _webcam.getImage();
    }

    @Override
    protected void close() {
        // Cleared before closing, so getLabel falls back to "Camera" and a second close does
        // nothing.
        Webcam webcam = _webcam;
        _webcam = null;
        if (webcam != null) {
            webcam.close();
        }
    }
}
