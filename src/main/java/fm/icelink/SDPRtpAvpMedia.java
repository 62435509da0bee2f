package fm.icelink;

/**
 * An m= line for RTP: the formats are payload types and the protocol an RTP profile, RTP/AVP
 * (RFC 3551), RTP/SAVP (RFC 3711) or their feedback forms RTP/AVPF (RFC 4585) and RTP/SAVPF
 * (RFC 5124).
 */
class SDPRtpAvpMedia extends SDPMedia {
    SDPRtpAvpMedia(String mediaType, int transportPort, String transportProtocol, int[] payloadTypes) {
        super(mediaType, transportPort, transportProtocol, toStrings(payloadTypes));
    }

    private static String[] toStrings(int[] payloadTypes) {
        String[] formats = new String[payloadTypes.length];
        for (int i = 0; i < payloadTypes.length; i++) {
            formats[i] = Integer.toString(payloadTypes[i]);
        }
        return formats;
    }

    /**
     * The profile for a mode: Basic is AVP, Extended is AVPF, and encryption adds the S.
     */
    static String fromRtpMode(RtpMode rtpMode, boolean encrypted) {
        // Anything but Extended, null included, gives AVP. For example, Extended with encryption
        // gives "RTP/SAVPF", and Basic without gives "RTP/AVP".
        String profile = (rtpMode == RtpMode.Extended) ? "AVPF" : "AVP";
        return (encrypted ? "RTP/S" : "RTP/") + profile;
    }

    /**
     * Extended for a feedback profile (ending in "AVPF"), otherwise Basic.
     */
    static RtpMode toRtpMode(String transportProtocol) {
        // A case-sensitive suffix test, so "RTP/AVPF", "RTP/SAVPF" and "UDP/TLS/RTP/SAVPF" all
        // give Extended.
        return transportProtocol.endsWith("AVPF") ? RtpMode.Extended : RtpMode.Basic;
    }
}
