package fm.icelink;

import fm.Dynamic;

/**
 * Provides data for the failure callback of a server check: the request and the cause.
 */
public class CheckServerFailureArgs extends Dynamic {
    /**
     * Same request fields as CheckServerSuccessArgs, so a handler can tell which server and
     * credentials were tried whichever way the check ended.
     */
    private String _serverIPAddress;
    private int _serverPort;
    private String _relayUsername;
    private String _relayPassword;
    private String _relayRealm;
    private int _timeout;
    /**
     * The cause of the failure; the success arguments carry the public address in its place.
     */
    private Exception _exception;

    /**
     * Gets the server IP address that was queried.
     */
    public String getServerIPAddress() {
        return _serverIPAddress;
    }

    /**
     * Setters are package-private, so code outside fm.icelink only reads these arguments.
     */
    void setServerIPAddress(String value) {
        _serverIPAddress = value;
    }

    /**
     * Gets the server port that was queried.
     */
    public int getServerPort() {
        return _serverPort;
    }

    void setServerPort(int value) {
        _serverPort = value;
    }

    /**
     * Gets the relay username used if the server asked for TURN credentials.
     */
    public String getRelayUsername() {
        return _relayUsername;
    }

    void setRelayUsername(String value) {
        _relayUsername = value;
    }

    /**
     * Gets the relay password used if the server asked for TURN credentials.
     */
    public String getRelayPassword() {
        return _relayPassword;
    }

    void setRelayPassword(String value) {
        _relayPassword = value;
    }

    /**
     * Gets the relay realm used if the server asked for TURN credentials.
     */
    public String getRelayRealm() {
        return _relayRealm;
    }

    void setRelayRealm(String value) {
        _relayRealm = value;
    }

    /**
     * Gets the timeout of the check in milliseconds.
     */
    public int getTimeout() {
        return _timeout;
    }

    void setTimeout(int value) {
        _timeout = value;
    }

    /**
     * Gets the exception that made the check fail.
     */
    public Exception getException() {
        return _exception;
    }

    void setException(Exception value) {
        _exception = value;
    }
}
