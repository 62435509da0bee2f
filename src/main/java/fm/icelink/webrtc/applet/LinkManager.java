package fm.icelink.webrtc.applet;

import fm.icelink.Link;

/**
 * The page's links, by id.
 */
class LinkManager extends BaseManager<Link> {
}
