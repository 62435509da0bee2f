package fm.icelink;

/**
 * Lists the known SCTP error cause codes.
 */
class SCTPErrorCauseCode
{
    /**
     * This Error Cause available when a DATA chunk is received with an
     * Invalid Stream Identifier.
     */
    public static int _invalidStreamIdentifier = 1;

    /**
     * This error cause is available when an endpoint is missing a mandatory
     * parameter.
     */
    public static int _missingMandatoryParameter = 2;

    /**
     * This error cause is returned when a cookie is received with a time stamp
     * that has expired. This could be caused by network congestion.
     */
    public static int _staleCookieError = 3;

    /**
     * This error cause is available when an end point lacks resources.
     */
    public static int _outOfResource = 4;

    /**
     * This error cause is returned when an address present in an SCTP INIT chunk could not be resolved.
     */
    public static int _unresolvableAddress = 5;

    /**
     * This error cause is available when an unrecognised chunk type is encountered.
     */
    public static int _unrecognizedChunkType = 6;

    /**
     * This error is available when an endpoint receives a mandatory parameter with an invalid value,
     * such as an address that looks like fd fd::abc:fef0::0101, where there are too many segments.
     */
    public static int _invalidMandatoryParameter = 7;

    /**
     * This error is returned to the sender if the receiver of an INIT chunk does not recognise a
     * optional parameter specified in the INIT chunk.
     */
    public static int _unrecognizedParameters = 8;

    /**
     * This error is returned to the sender when a DATA chunk with a payload of zero length is sent.
     */
    public static int _noUserData = 9;

    /**
     * This error is returned when a cookie is sent while a SHUTDOWN is being processed.
     */
    public static int _cookieReceivedWhileShuttingDown = 10;

    /**
     * This error is returned when an association is restarted with new addresses.
     */
    public static int _restartOfAnAssociationWithNewAddresses = 11;

    /**
     * This error is returned to indicate the reason for an user-initiated ABORT notification,
     * including cause code information OPTIONAL in the ABORT chunk that follows the Error Cause fields.
     */
    public static int _userInitiatedAbort = 12;

    /**
     * Code 13 is the last listed value; parsers that switch on these codes need a branch added
     * here for any new code.
     */
    public static int _protocolViolation = 13;

    /**
     * These fields are public and not final, so any caller can reassign a code; serializers that
     * hard-code the numbers, such as SCTPCookieReceivedWhileShuttingDown, would then disagree with
     * this table.
     */
    public SCTPErrorCauseCode()
    {
    }
}
