/*
 * Carries one batch of received RTCP packets with the media index, stream index and ICE media
 * stream they arrived on; its setters are package-private, so only code in this package fills it
 * in.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAgentReceiveRTCPArgs extends Dynamic {
	private int _mediaIndex;
	public int getMediaIndex(){ return _mediaIndex; } void setMediaIndex(int value){ _mediaIndex = value; }
	
	private ICEMediaStream _mediaStream;
	public ICEMediaStream getMediaStream(){ return _mediaStream; } void setMediaStream(ICEMediaStream value){ _mediaStream = value; }
	
	private RTCPPacket[] _packets;
	public RTCPPacket[] getPackets(){ return _packets; } void setPackets(RTCPPacket[] value){ _packets = value; }

	private int _streamIndex;
	public int getStreamIndex(){ return _streamIndex; } void setStreamIndex(int value){ _streamIndex = value; }
	
	public ICEAgentReceiveRTCPArgs() {
		
	}
}
