package fm.icelink;

/**
 * Arguments for a received SCTP message on a stream.
 */
public class StreamLinkReceiveSCTPArgs extends LinkReceiveSCTPArgs
{
}
