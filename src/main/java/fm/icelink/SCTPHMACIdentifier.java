/*
 * Returns the numeric identifiers for the SHA-1 and SHA-256 HMAC algorithms.
 */
package fm.icelink;

class SCTPHMACIdentifier
{
    public static int getSHA1()
    {
        return 1;
    }

    public static int getSHA256()
    {
        return 3;
    }

    public SCTPHMACIdentifier()
    {
    }
}
