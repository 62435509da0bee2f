package fm.icelink.webrtc;

import fm.IntegerExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTPPacket;

/**
 * Represents a video codec that can be used to decode a byte array to a single {@link VideoBuffer} and encode a {@link VideoBuffer} to a byte array.
 */
public abstract class VideoCodec extends Codec {
	protected VideoCodec() {
	}
	
	/**
	 * Capture clock rate in Hz. The two-argument initialize overload passes its own literal 90000
	 * and does not read this field.
	 */
	private static int __captureClockRate = 90000;
	
	/**
	 * The video clock rate used by capture providers. 
	 * @return The video capture clock rate.
	 */
	public static int getCaptureClockRate() {
		return __captureClockRate;
	}
			
	/**
	 * Gets the key used to identify this video codec.
	 * @return The identifying key.
	 */
	public String getKey() {
		return VideoCodec.createKey(super.getEncodingName(), super.getClockRate());
	}
	
	/**
	 * The encoding name is upper-cased, so case does not affect the key. Example: "vp8" at 90000
	 * gives "VP8:90000".
	 */
	public static String createKey(String encodingName, int clockRate) {
		return StringExtensions.format("{0}:{1}", StringExtensions.toUpper(encodingName), IntegerExtensions.toString(clockRate));
	}
	
	/**
	 * Takes an encoded frame and returns one or more RTP packets.
	 * @param encodedFrame The frame to packetize.
	 * @return The resulting RTP packets.
	 */
	public abstract RTPPacket[] packetize(byte[] encodedFrame);
	
	/**
	 * Takes an RTP packet and returns a depacketized fragment or frame.
	 * @param packet An RTP packet containing a fragment or frame to be depacketized.
	 * @return The resulting depacketized frame or fragment. Does not need to be a complete frame.
	 */
	public abstract byte[] depacketize(RTPPacket packet);
	
	/**
	 * Indicates whether the decoder needs a key frame before it can decode frames. Key frames are intra-coded frames that bootstrap decoders so that they can decode subsequent frames.
	 * @return True if the decoder needs a key frame before it can decode frames.
	 */
	public abstract boolean decoderNeedsKeyFrame();
	
	/**
	 * Decodes a decodable unit (fragment set) and returns a video buffer.
	 * @param decodableUnit The decodable unit that corresponds to the video buffer that will be returned.
	 * @return The decoded frame.
	 */
	public abstract VideoBuffer decode(byte[] decodableUnit);
	
	// encoding and decoding
	
	byte[] encodeInternal(VideoBuffer buffer) {
		// The destroying flag is checked again after encoding is marked. A destroy that begins
		// between the two checks then still prevents the encode. Null is returned when destroying
		// or when encode throws.
		if (__destroying == false)
		{
			__encoding = true;
			
			try
			{
				if (__destroying == false)
				{
					return this.encode(buffer);
				}
			}
			catch (Exception ex)
			{
				Log.error(StringExtensions.format("Could not encode video frame ({0}).", this.getKey()), ex);
			}
			finally
			{
				// The encoding flag is cleared in finally so that an exception cannot leave it
				// stuck.
				__encoding = false;
			}
		}
		
		return null;
	}
	
	/**
	 * Encodes a video frame.
	 * @param buffer The video frame to be encoded.
	 * @return The encoded video frame.
	 */
	public abstract byte[] encode(VideoBuffer buffer);
	
	/**
	 * This mirrors encodeInternal: a double check of the destroying flag, null on destroy or on an
	 * exception, and the flag cleared in finally.
	 */
	VideoBuffer decodeInternal(byte[] encodedBuffer) {
		if (__destroying == false)
		{
			__decoding = true;
			
			try
			{
				if (__destroying == false)
				{
					return this.decode(encodedBuffer);
				}
			}
			catch (Exception ex)
			{
				Log.error(StringExtensions.format("Could not decode video frame ({0}).", this.getKey()), ex);
			}
			finally
			{
				__decoding = false;
			}
		}
		
		return null;
	}
	
	@Override
	public String toString() {
		// Example: "VP8, 90000Hz".
		return StringExtensions.format("{0}, {1}Hz", super.getEncodingName(), IntegerExtensions.toString(super.getClockRate()));
	}
	
	public boolean initialize(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState, String encodingName) throws Exception {
		return this.initialize(usage, conference, link, peerId, peerState, encodingName, 90000);
	}
	
	public boolean initialize(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState, String encodingName, int clockRate) throws Exception {		
		return super.initializeBase(usage, conference, link, peerId, peerState, encodingName, clockRate);
	}
}
