package fm.icelink.webrtc.applet;

import fm.icelink.webrtc.AudioStream;

/**
 * The page's audio streams, by id.
 */
class AudioStreamManager extends BaseManager<AudioStream> {
}
