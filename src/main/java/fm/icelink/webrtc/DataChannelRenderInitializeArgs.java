package fm.icelink.webrtc;

/**
 * Arguments for initializing a data-channel render provider. A data channel needs no device or
 * format settings, so there are none.
 */
class DataChannelRenderInitializeArgs {
}
