package fm.icelink.webrtc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;

/**
 * A panel that can be added to a Java UI.
 */
public class VideoPanel extends JPanel{
	private static final long serialVersionUID = 1L;

	/**
     * Instantiates an instance of the VideoPanel class.
     * @param scale The desired scale of how the image will appear in the panel.
     */
    public VideoPanel(LayoutScale scale) {
    	_scale = scale;
    	_mirror = false;
    }
    
    /**
     * Sets the image to draw in the panel.
     * @param image The image to draw in the panel.
     */
    public void setImage(Image image) {
    	_image = image;
    	// Only a repaint is requested. The image is drawn later in paintComponent.
    	this.repaint();
    }
    
    public boolean getMirror()
    {
    	return _mirror;
    }
    
    public void setMirror(boolean mirror)
    {
    	// No repaint is requested, so the change shows on the next paint.
    	_mirror = mirror;
    }
    
    @Override
    public void paintComponent(Graphics g) {
	   super.paintComponent(g);
	   // A local copy is taken so that a concurrent setImage cannot swap the image during the
	   // paint.
	   Image image = _image;
	   if (image != null) {
		   int width = this.getWidth();
		   int height = this.getHeight();
		   int imageWidth = image.getWidth(null);
		   int imageHeight = image.getHeight(null);
		   
		   LayoutFrame scaledFrame = LayoutFrame.getScaledFrame(_scale, width, height, imageWidth, imageHeight);
		   
		   if (_mirror) {
			   // Translating by the panel width and then scaling x by -1 flips the drawing
			   // horizontally within the panel. The transform stays on g for the drawImage below.
			   AffineTransform xform = new AffineTransform();
			   xform.translate(this.getWidth(), 0);
			   xform.scale(-1,  1);
			   ((Graphics2D)g).transform(xform);
		   }
		   
		   g.drawImage(image, scaledFrame.getX(), scaledFrame.getY(), scaledFrame.getWidth(), scaledFrame.getHeight(), null);
	   }
	}
    
    private Image _image;
    private LayoutScale _scale;
    private boolean _mirror;

}
