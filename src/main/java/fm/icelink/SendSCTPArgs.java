package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Arguments for sending an SCTP message on a stream's channel. The dynamic properties are copied
 * to the arguments of each callback.
 */
public class SendSCTPArgs extends Dynamic {
    private Stream _stream;
    private int _channelIndex;
    private SCTPMessage _message;
    private SingleAction<SendSCTPSuccessArgs> _onSuccess;
    private SingleAction<SendSCTPFailureArgs> _onFailure;

    /**
     * Creates the arguments for sending a message.
     *
     * @param stream The stream to send on.
     * @param channelIndex The SCTP stream identifier to send on.
     * @param message The message.
     */
    public SendSCTPArgs(Stream stream, int channelIndex, SCTPMessage message) {
        // No callbacks are set by default, and raising an event without one does nothing.
        _stream = stream;
        _channelIndex = channelIndex;
        _message = message;
    }

    /**
     * Gets the stream to send on.
     */
    public Stream getStream() {
        return _stream;
    }

    /**
     * Gets the SCTP stream identifier to send on.
     */
    public int getChannelIndex() {
        return _channelIndex;
    }

    /**
     * Gets the message to send.
     */
    public SCTPMessage getMessage() {
        return _message;
    }

    /**
     * Gets the callback invoked once the peer has acknowledged the whole message.
     */
    public SingleAction<SendSCTPSuccessArgs> getOnSuccess() {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<SendSCTPSuccessArgs> value) {
        _onSuccess = value;
    }

    /**
     * Gets the callback invoked when the message could not be sent or was not acknowledged.
     */
    public SingleAction<SendSCTPFailureArgs> getOnFailure() {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<SendSCTPFailureArgs> value) {
        _onFailure = value;
    }

    /**
     * Invokes the success callback, if any. Conference and link may be null when the SCTP layer
     * reports on arguments that the link made for itself.
     */
    void raiseSuccess(Conference conference, Link link) {
        // The callback is read into a local once, so a concurrent setOnSuccess cannot clear it
        // between the check and the call.
        SingleAction<SendSCTPSuccessArgs> onSuccess = _onSuccess;
        if (onSuccess != null) {
            SendSCTPSuccessArgs e = new SendSCTPSuccessArgs();
            e.setConference(conference);
            e.setLink(link);
            // The dynamic properties are copied so the callback can see state attached to these
            // arguments.
            e.setDynamicProperties(getDynamicProperties());
            // An exception thrown by the callback propagates to whoever called raiseSuccess.
            onSuccess.invoke(e);
        }
    }

    /**
     * Invokes the failure callback, if any, with the cause.
     */
    void raiseFailure(Conference conference, Link link, Exception exception) {
        // The callback is read into a local once, so a concurrent setOnFailure cannot clear it
        // between the check and the call.
        SingleAction<SendSCTPFailureArgs> onFailure = _onFailure;
        if (onFailure != null) {
            SendSCTPFailureArgs e = new SendSCTPFailureArgs();
            e.setConference(conference);
            e.setLink(link);
            e.setDynamicProperties(getDynamicProperties());
            // The cause is passed as given and may be null when the caller has none.
            e.setException(exception);
            // An exception thrown by the callback propagates to whoever called raiseFailure.
            onFailure.invoke(e);
        }
    }
}
