package fm.icelink;

/**
 * The media names of an m= line (RFC 4566, section 5.14).
 */
public class SDPMediaType {
    /**
     * A parsed media type is a new string, so compare it to these with equals, not ==.
     */
    public static String getAudio() {
        return "audio";
    }

    public static String getVideo() {
        return "video";
    }

    public static String getText() {
        return "text";
    }

    public static String getApplication() {
        return "application";
    }

    public static String getMessage() {
        return "message";
    }
}
