package fm.icelink.webrtc;

/**
 * How much FEC to send: the frames grouped under one set of FEC packets, the mask type, and the
 * protection rate (FEC packets per media packet, in 1/256 units; 85 is about one in three).
 */
class FecProtectionParameters {
    private int _maxFecFrames = 1;
    private FecMaskType _fecMaskType = FecMaskType.Random;
    private int _fecRate = 85;

    /** Gets how many frames one group of FEC packets protects. Default 1. */
    public int getMaxFecFrames() {
        return _maxFecFrames;
    }

    /**
     * Stored as given, with no range check; 1 means each frame gets its own FEC packets.
     */
    public void setMaxFecFrames(int value) {
        _maxFecFrames = value;
    }

    /**
     * The mask type is Random until set here.
     */
    public void setFecMaskType(FecMaskType value) {
        _fecMaskType = value;
    }

    /** Gets the FEC packets per media packet, in 1/256 units. */
    public int getFecRate() {
        return _fecRate;
    }
}
