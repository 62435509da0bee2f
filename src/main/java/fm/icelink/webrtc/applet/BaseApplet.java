package fm.icelink.webrtc.applet;

import fm.Log;
import fm.LogProvider;
import fm.icelink.webrtc.VideoStream;

import java.applet.Applet;

/**
 * Base of the applet a page loads. It takes over the library's log, so that a page can have the
 * log lines forwarded to it, and adds JPEG to the video codecs, the one the applet sends video
 * with.
 */
@SuppressWarnings("removal")
abstract class BaseApplet extends Applet {
    private static final long serialVersionUID = 1L;

    /**
     * The log of the applets in this JVM. The library has one log (fm.Log), so all applets share
     * it: the level and callback set last apply.
     */
    protected static final LogProvider logProvider = new LogProvider();

    static {
        // Runs once per class load, before any applet instance, so all log lines from then on go
        // through logProvider.
        Log.setProvider(logProvider);
        // A failure is logged, not thrown; an exception escaping a static initializer would leave
        // the class unusable.
        try {
            VideoStream.registerJpegCodec();
        }
        catch (Exception ex) {
            Log.error("Could not register the JPEG video codec.", ex);
        }
    }

    /**
     * Gets the browser's user agent, which the page passes as the applet parameter "userAgent".
     */
    String getUserAgent() {
        // Null when the page passes no such parameter.
        return getParameter("userAgent");
    }
}
