package fm.icelink.webrtc;

/**
 * Arguments for initializing a data-channel capture provider. A data channel needs no device or
 * format settings, so there are none.
 */
class DataChannelCaptureInitializeArgs {
}
