/*
 * A capture provider with no device behind it: initialize, start and stop do nothing, and start
 * returns true. Frames given to addFrame are passed to the base class's raiseFrame, with or
 * without peer ids.
 */
package fm.icelink.webrtc;

public class OutgoingAudioCaptureProvider extends AudioCaptureProvider {

	@Override
	public void destroy() {
		
	}

	@Override
	public String[] getDeviceNames() {
		return null;
	}

	@Override
	public String getLabel() {
		return "Outgoing Audio Capture";
	}

	@Override
	public void initialize(AudioCaptureInitializeArgs captureArgs) {
		
	}

	@Override
	public boolean start() {
		return true;
	}

	@Override
	public void stop() {
		
	}

	public void addFrame(AudioBuffer audioBuffer, String[] peerIds) {
		super.raiseFrame(audioBuffer, peerIds);
	}

	public void addFrame(AudioBuffer audioBuffer) {
		super.raiseFrame(audioBuffer);
	}

}
