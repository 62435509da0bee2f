package fm.icelink.webrtc;

import java.awt.image.BufferedImage;

/** 
* Renders a stream to a Swing panel.
*/
public class PanelVideoRenderer {
	
	private VideoPanel _panel;
	
	/** 
	* Gets the mirroring flag.
	*/
	public boolean getMirror() {
    	return _panel.getMirror();
	}
	public void setMirror(boolean value) {
    	_panel.setMirror(value);
	}

	/** 
	* Gets the renderer control.
	*/
	public Object getControl() {
		return _panel;
	}

	/** 
	* Initializes a new instance of the PanelVideoRenderer class.
	 * @param size The layout scale of the panel.
	*/
	public PanelVideoRenderer(LayoutScale size) {
		// The panel created here is the one getControl returns for placing in a window.
		this(new VideoPanel(size));
	}
	
	/** 
	* Initializes a new instance of the PanelVideoRenderer class.
	 * @param panel The panel.
	*/
	public PanelVideoRenderer(VideoPanel panel) {
		_panel = panel;
        // The panel is made non-opaque so Swing does not fill its background before painting the
        // frame image.
        _panel.setOpaque(false);
	}
	
	/**
     * Renders a video frame.
     * @param frame The video frame to render.
     */
	public void render(VideoBuffer frame) {
		render(ImageUtility.bufferToBufferedImage(frame));
    }
	
    /**
     * Renders a video frame.
     * @param image The video frame to render.
     */
	public void render(BufferedImage image) {
		// A null image is ignored, so the panel keeps showing the last frame it was given.
		if (image != null) {
            _panel.setImage(image);
		}
    }
	}
