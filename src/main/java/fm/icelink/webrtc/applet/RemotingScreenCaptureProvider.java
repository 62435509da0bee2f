/*
 * Captures one screen, chosen by desired device number from the local graphics environment. Open
 * records that screen's bounds and a Robot tied to it, and each grab copies those bounds as an
 * image. Nothing is held that needs releasing, so close does nothing.
 */
package fm.icelink.webrtc.applet;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

/**
 * Video of a screen, through java.awt.Robot. Device numbers index the screens.
 */
class RemotingScreenCaptureProvider extends RemotingVideoCaptureProvider {
    private Robot _robot;
    /**
     * The screen's area in the coordinates createScreenCapture takes, so a screen other than the
     * first is captured at its own offset.
     */
    private Rectangle _bounds;

    public RemotingScreenCaptureProvider(RemotingVideoRenderProvider preview) {
        super(preview);
    }

    private static GraphicsDevice[] getScreens() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
    }

    @Override
    public String[] getDeviceNames() {
        GraphicsDevice[] screens = getScreens();
        String[] names = new String[screens.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = screens[i].getIDstring();
        }
        return names;
    }

    @Override
    public String getLabel() {
        return "Screen";
    }

    @Override
    protected boolean open() throws Exception {
        GraphicsDevice[] screens = getScreens();
        int deviceNumber = getDesiredDevice();
        // Out-of-range numbers fail the start, as does any number when there are no screens.
        if (deviceNumber < 0 || deviceNumber >= screens.length) {
            return false;
        }
        _bounds = screens[deviceNumber].getDefaultConfiguration().getBounds();
        // The Robot constructor can throw, which is why open declares Exception; the exception
        // then leaves through start.
        _robot = new Robot(screens[deviceNumber]);
        setDeviceNumber(deviceNumber);
        return true;
    }

    @Override
    protected BufferedImage grab() {
        return _robot.createScreenCapture(_bounds);
    }

    @Override
    protected void close() {
    }
}
