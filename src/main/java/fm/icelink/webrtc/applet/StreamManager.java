package fm.icelink.webrtc.applet;

import fm.icelink.Stream;

/**
 * Every stream of the page, of any kind, by the id its own manager gave it; links are
 * initialized with streams looked up here.
 */
class StreamManager extends BaseManager<Stream> {
}
