package fm.icelink.webrtc.applet;

import fm.icelink.webrtc.ReliableDataStream;

/**
 * The page's reliable data streams, by id.
 */
class ReliableDataStreamManager extends BaseManager<ReliableDataStream> {
}
