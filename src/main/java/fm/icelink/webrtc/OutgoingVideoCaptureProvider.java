/*
 * A deviceless video capture provider: lifecycle calls do nothing and start returns true. The
 * device list and preview control are null, both device numbers are 0, and addFrame forwards
 * frames to the base raiseFrame, with or without peer ids.
 */
package fm.icelink.webrtc;

public class OutgoingVideoCaptureProvider extends VideoCaptureProvider {

	@Override
	public void destroy() {
		
	}

	@Override
	public String[] getDeviceNames() {
		return null;
	}

	@Override
	public int getFrontDeviceNumber() {
		return 0;
	}

	@Override
	public String getLabel() {
		return "Outgoing Video Capture";
	}

	@Override
	public Object getPreviewControl() {
		return null;
	}

	@Override
	public int getRearDeviceNumber() {
		return 0;
	}

	@Override
	public void initialize(VideoCaptureInitializeArgs captureArgs) {
		
	}

	@Override
	public boolean start() {
		return true;
	}

	@Override
	public void stop() {
		
	}

	public void addFrame(VideoBuffer videoBuffer, String[] peerIds) {
		super.raiseFrame(videoBuffer, peerIds);
	}

	public void addFrame(VideoBuffer videoBuffer) {
		super.raiseFrame(videoBuffer);
	}

}
