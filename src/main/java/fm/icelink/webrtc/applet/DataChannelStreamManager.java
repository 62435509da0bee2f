package fm.icelink.webrtc.applet;

import fm.icelink.webrtc.DataChannelStream;

/**
 * The page's data-channel streams, by id.
 */
class DataChannelStreamManager extends BaseManager<DataChannelStream> {
}
