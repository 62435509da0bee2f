package fm.icelink.webrtc;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Turns video buffers into images that Swing can draw.
 */
public class ImageUtility {
    /**
     * Copies a packed BGR or RGB buffer (3 bytes per pixel, rows without padding) into a new
     * image. Returns null for any other format, such as a still-encoded frame, which the caller
     * then skips.
     */
    public static BufferedImage bufferToBufferedImage(VideoBuffer buffer) {
        VideoFormat format = buffer.getFormat();
        if (format != VideoFormat.BGR && format != VideoFormat.RGB) {
            return null;
        }
        VideoPlane plane = buffer.getPlane();
        // TYPE_3BYTE_BGR stores each pixel as blue, green, red bytes, so BGR input copies straight
        // in.
        BufferedImage image = new BufferedImage(buffer.getWidth(), buffer.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        byte[] pixels = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
        // Copies width times height times 3 bytes, starting at the plane's index. A shorter plane
        // makes arraycopy throw.
        System.arraycopy(plane.getData(), plane.getIndex(), pixels, 0, pixels.length);
        if (format == VideoFormat.RGB) {
            // swap red and blue in place.
            for (int i = 0; i < pixels.length; i += 3) {
                byte red = pixels[i];
                pixels[i] = pixels[i + 2];
                pixels[i + 2] = red;
            }
        }
        return image;
    }
}
