package fm.icelink.webrtc;

/**
 * How FEC packets share out the media packets they protect. Random spreads them (media packet i
 * goes to FEC packet i modulo the FEC packet count), so losses scattered over a group are each
 * covered by a different FEC packet.
 */
enum FecMaskType {
    /**
     * Only Random is defined; FecContext.generate spreads media packets this way.
     */
    Random
}
