package fm.icelink;

/**
 * Arguments for the success callback of an SCTP send.
 */
public class SendSCTPSuccessArgs extends BaseLinkArgs {
}
