/*
 * Passes PCM audio through without transforming it. decode wraps the received bytes in an
 * AudioBuffer, and encode hands back the frame's bytes. packetize and depacketize delegate RTP
 * framing to a BasicAudioPadep, passing the base class's clock rate and packet time.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/** 
* PCM audio codec.
*/
public class PcmCodec extends AudioCodec {
	
	private BasicAudioPadep _padep = null;
    
	/** 
     * Initializes a new instance of the PcmCodec class.
     */
    public PcmCodec() {
		super(20);
		_padep = new BasicAudioPadep();
	}
	
	@Override
    public AudioBuffer decode(byte[] encodedFrame) {
		return new AudioBuffer(encodedFrame);
	}

	@Override
    public byte[] depacketize(RTPPacket packet) {
		return _padep.depacketize(packet);
	}

	@Override
    public void destroy() {
	}

	@Override
    public byte[] encode(AudioBuffer frame) {
		// A frame that starts at index 0 and spans its whole array is returned as that array;
		// otherwise only the slice from getIndex for getLength bytes is returned, e.g. index 4 and
		// length 160 give bytes 4 to 163.
		if (frame.getIndex() == 0 && ArrayExtensions.getLength(frame.getData()) == frame.getLength()) {
			return frame.getData();
		}
		else {
			return BitAssistant.subArray(frame.getData(), frame.getIndex(), frame.getLength());
		}
	}

	@Override
    public RTPPacket[] packetize(byte[] encodedFrame) {
		return _padep.packetize(encodedFrame, super.getClockRate(), super.getPacketTime());
	}

	@Override
    public void processRTCP(RTCPPacket[] packets) {
	}
}
