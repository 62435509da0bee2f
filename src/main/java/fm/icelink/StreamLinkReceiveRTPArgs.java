package fm.icelink;

/**
 * Arguments for a received RTP packet on a stream.
 */
public class StreamLinkReceiveRTPArgs extends LinkReceiveRTPArgs
{
}
