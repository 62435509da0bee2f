package fm.icelink;

/**
 * Arguments for a received RTCP packet on a stream.
 */
public class StreamLinkReceiveRTCPArgs extends LinkReceiveRTCPArgs
{
}
