package fm.icelink.webrtc.applet;

import fm.icelink.webrtc.ImageUtility;
import fm.icelink.webrtc.LayoutScale;
import fm.icelink.webrtc.VideoBuffer;
import fm.icelink.webrtc.VideoRenderInitializeArgs;
import fm.icelink.webrtc.VideoRenderProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Shows video in one of the page's video containers: each frame goes as JPEG, with the layout
 * scale the container fits it by, to the containers that named the provider's route id to the
 * remoting server. Until the page sets the route id, frames are dropped.
 */
class RemotingVideoRenderProvider extends VideoRenderProvider {
    private final RemotingServer _server;
    /**
     * The same scale goes with every frame; a null scale is sent as 0.
     */
    private final LayoutScale _scale;
    private volatile String _routeId;

    public RemotingVideoRenderProvider(RemotingServer server, LayoutScale scale) {
        _server = server;
        _scale = scale;
    }

    /**
     * Sets the route id of the container that shows this video.
     */
    public void setRouteId(String routeId) {
        _routeId = routeId;
    }

    /**
     * None: the video shows in the page's container, not in a Java control.
     */
    @Override
    public Object getControl() {
        return null;
    }

    @Override
    public void initialize(VideoRenderInitializeArgs renderArgs) {
    }

    /**
     * Sends a packed BGR or RGB frame; frames of other formats are skipped.
     */
    @Override
    public void render(VideoBuffer buffer) throws Exception {
        // Read once, so the check and the send use the same route id even if setRouteId() runs in
        // between.
        String routeId = _routeId;
        BufferedImage image = (routeId == null) ? null : ImageUtility.bufferToBufferedImage(buffer);
        if (image == null) {
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encoded even when no container has connected on the route; send() then returns 0.
        ImageIO.write(image, "jpg", jpeg);
        _server.send(routeId, _scale, jpeg.toByteArray());
    }

    @Override
    public void destroy() {
    }
}
