package fm.icelink.webrtc;

/**
 * What a codec instance is created for: encoding local media, decoding remote media, or
 * packetizing encoded media into RTP for one peer.
 */
public enum CodecUsage {
    /**
     * An encoder may be shared by several peers, so its link and peer are null.
     */
    Encoder,
    Decoder,
    Packetizer
}
