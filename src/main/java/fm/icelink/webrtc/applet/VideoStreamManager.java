package fm.icelink.webrtc.applet;

import fm.icelink.webrtc.VideoStream;

/**
 * The page's video streams, by id.
 */
class VideoStreamManager extends BaseManager<VideoStream> {
}
