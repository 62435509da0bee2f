package fm.icelink.webrtc.applet;

import fm.icelink.webrtc.LocalMediaStream;

/**
 * The page's local media streams, by id.
 */
class LocalMediaStreamManager extends BaseManager<LocalMediaStream> {
}
