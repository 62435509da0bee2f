/*
 * Checks whether a STUN/TURN server answers from this device by binding one UDP socket per local
 * IP address and sending a request from each at once. When a relay username and password are both
 * set, each socket sends a TURN allocate request and retries it with long-term credentials after a
 * 401 challenge. Otherwise it sends a plain STUN binding request. Sends, receives and timeouts run
 * through asynchronous callbacks that all end in shouldRaise. shouldRaise counts down the open
 * checks under a lock, so the caller's success or failure handler runs only once the outcome is
 * decided.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BooleanHolder;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.Randomizer;
import fm.SingleAction;
import fm.TimeoutTimer;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;
import fm.UdpSocket;

import java.util.ArrayList;

/// <summary>
/// Represents a TURN server check.
/// </summary>
public class ServerCheck
{
    /**
     * Set only by the constructor, which rejects null, so every other method can read it without a
     * null check.
     */
    private CheckServerArgs _checkArgs = null;
    /**
     * Number of socket checks that have not yet reported an outcome. check() sets it to the socket
     * count before any send, and shouldRaise decrements it once per reported outcome.
     */
    private int _checkCount = 0;
    /**
     * Guards both _checkCount and _checkSuccess, because outcomes arrive on socket and timer
     * callbacks.
     */
    private Object _checkCountLock = new Object();
    /**
     * Becomes true on the first successful response and is never reset. From then on shouldRaise
     * refuses every later callback.
     */
    private boolean _checkSuccess = false;

    /// <summary>
    /// Check a server for TURN compatibility.
    /// </summary>
    public void check()
        throws Exception
    {
        // Errors in this try that happen before any request is sent go to raiseFailure directly,
        // without shouldRaise. No per-socket count is involved at that point.
        try
        {
            // Create the local sockets.
            String[] ipAddresses = LocalNetwork.getIPAddresses(_checkArgs.getIpv6());
            if (ArrayExtensions.getLength(ipAddresses) == 0)
            {
                throw new Exception("Could not retrieve local device IP addresses.");
            }
            // Addresses on which getSocket finds no free port are skipped. The check fails
            // outright only when none of them binds.
            ArrayList<UdpSocket> sockets = new ArrayList<UdpSocket>();
            for (String ipAddress : ipAddresses)
            {
                UdpSocket socket = getSocket(ipAddress);
                if (socket != null)
                {
                    sockets.add(socket);
                }
            }
            if (ArrayListExtensions.getCount(sockets) == 0)
            {
                throw new Exception("Could not bind any local sockets.");
            }

            // Send a request from each socket.
            _checkCount = ArrayListExtensions.getCount(sockets);
            // Each socket gets its own timer, and the timer travels as the send state. Every later
            // callback for that socket can then recover it with e.getState() and stop it.
            for (UdpSocket socket : sockets)
            {
                // Alias for this that the anonymous callback class below uses.
                ServerCheck serverCheck = this;

                // Create the check timer.
                TimeoutTimer timer = new TimeoutTimer(new SingleAction<Object>()
                    {
                        public void invoke(Object state)
                        {
                            try
                            {
                                // Any exception from the timeout handler is caught and dropped
                                // here, so it does not propagate out of the timer callback.
                                serverCheck.checkTimeoutCallback(state);
                            }
                            catch (Exception ex)
                            { }
                        }
                    },
                    socket
                );
                // Started before the send, so the time limit covers the send, the receive and any
                // allocate retries for this socket.
                timer.start(_checkArgs.getTimeout());
                Log.debugFormat("Sending request to {0}:{1} from {2}:{3}...", new String[] { _checkArgs.getServerIPAddress(), IntegerExtensions.toString(_checkArgs.getServerPort()), socket.getLocalIPAddress(), IntegerExtensions.toString(socket.getLocalPort()) });
                try
                {
                    // Authenticate if specified.
                    if (_checkArgs.getRelayUsername() != null && _checkArgs.getRelayPassword() != null)
                    {
                        // First allocate attempt, with no nonce. sendAllocateRequest therefore
                        // adds no message integrity and expects the server to answer with a 401
                        // carrying a nonce and realm.
                        sendAllocateRequest(socket, null, _checkArgs.getRelayRealm(), timer);
                    }
                    // Otherwise, send a binding (normal STUN) request.
                    else
                    {
                        STUNBindingRequest bindRequest = new STUNBindingRequest();
                        // The timer is passed as state so that checkSendSuccess can hand it on to
                        // the receive, and every handler can stop it.
                        UdpSendArgs sendArgs = new UdpSendArgs(bindRequest.getBytes(), _checkArgs.getServerIPAddress(), _checkArgs.getServerPort(), timer);

                        ServerCheck failureCheck = this;
                        sendArgs.setOnFailure(new SingleAction<UdpSendFailureArgs>()
                            {
                                public void invoke(UdpSendFailureArgs e)
                                {
                                    try
                                    {
                                        failureCheck.checkSendFailure(e);
                                    }
                                    catch (Exception ex)
                                    { }
                                }
                            }
                        );

                        ServerCheck successCheck = this;
                        sendArgs.setOnSuccess(new SingleAction<UdpSendSuccessArgs>()
                            {
                                public void invoke(UdpSendSuccessArgs e)
                                {
                                    try
                                    {
                                        successCheck.checkSendSuccess(e);
                                    }
                                    catch (Exception ex)
                                    { }
                                }
                            }
                        );
                        // Returns without waiting. The outcome arrives later through
                        // checkSendFailure or checkSendSuccess.
                        socket.sendAsync(sendArgs);
                    }
                }
                catch (Exception ex)
                {
                    // A send that throws during setup counts as this socket's failure. The &&
                    // means shouldRaise, and so the countdown, runs only when timer.stop() returns
                    // true.
                    if (timer.stop() && shouldRaise(false))
                    {
                        raiseFailure(ex);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Setup failures: no local addresses, or no socket could be bound.
            raiseFailure(ex);
        }
    }

    /**
     * State is the TimeoutTimer that was threaded through the send and receive args.
     */
    private void checkReceiveFailure(UdpReceiveFailureArgs e)
    {
        TimeoutTimer timer = (TimeoutTimer)e.getState();
        UdpSocket socket = e.getSocket();

        // Log the failure and raise the appropriate callback.
        Log.debugFormat("Could not receive response from {0}:{1} via {2}:{3}. {4}", new String[] { _checkArgs.getServerIPAddress(), IntegerExtensions.toString(_checkArgs.getServerPort()), socket.getLocalIPAddress(), IntegerExtensions.toString(socket.getLocalPort()), e.getException().getMessage() });
        // Raises failure only if this socket is the last one still pending and no other socket has
        // succeeded.
        if (timer.stop() && shouldRaise(false))
        {
            raiseFailure(e.getException());
        }
    }

    /**
     * Parses the reply and takes one of three paths: retry with credentials, restart on a new
     * socket, or report the public address. A parse or validation exception falls to the catch and
     * counts as this socket's failure.
     */
    private void checkReceiveSuccess(UdpReceiveSuccessArgs e)
        throws Exception
    {
        TimeoutTimer timer = (TimeoutTimer)e.getState();
        UdpSocket socket = e.getSocket();

        // Log the response and check the resulting message.
        Log.debugFormat("Received response from {0}:{1} via {2}:{3}.", new String[] { e.getRemoteIPAddress(), IntegerExtensions.toString(e.getRemotePort()), socket.getLocalIPAddress(), IntegerExtensions.toString(socket.getLocalPort()) });
        try
        {
            // Parse the response.
            STUNMessage message = STUNMessage.parseBytes(e.getBuffer());
            // Three cases follow. A 401 with credentials configured resends the allocate request
            // with the server's nonce and realm. A 437 binds a new socket on the same local
            // address and starts an unauthenticated allocate again with the same timer. Any other
            // reply is read for the mapped address, even one with a different error code.
            if (message == null)
            {
                throw new Exception("Could not parse server response.");
            }

            // Get the error code.
            STUNErrorCodeAttribute errorCode = message.getErrorCode();

            // If the message is a 401, resend the request, but with authentication.
            if (errorCode != null && _checkArgs.getRelayUsername() != null && _checkArgs.getRelayPassword() != null && errorCode.getCode() == 401)
            {
                // Get the nonce and realm.
                STUNNonceAttribute nonce = message.getNonce();
                // Both nonce and realm are required, because sendAllocateRequest adds message
                // integrity only when it has both.
                if (nonce == null)
                {
                    throw new Exception("Server response did not contain nonce.");
                }
                STUNRealmAttribute realm = message.getRealm();
                if (realm == null)
                {
                    throw new Exception("Server response did not contain realm.");
                }

                // Send the allocate request.
                sendAllocateRequest(socket, nonce.getValue(), realm.getValue(), timer);
            }
            // On a 437, start again with a new socket.
            else if (errorCode != null && _checkArgs.getRelayUsername() != null && _checkArgs.getRelayPassword() != null && errorCode.getCode() == 437)
            {
                // Get a new socket.
                socket = getSocket(socket.getLocalIPAddress());

                // Send the allocate request.
                sendAllocateRequest(socket, null, _checkArgs.getRelayRealm(), timer);
            }
            else
            {
                // Get the mapped IP address and port.
                String publicIPAddress = null;
                // Stays 0 only until a mapped-address attribute fills it. The code throws when
                // neither attribute is present.
                int publicPort = 0;
                // The XOR-mapped address is preferred, and the plain mapped address is the
                // fallback.
                STUNXorMappedAddressAttribute xorMappedAddress = message.getXorMappedAddress();
                if (xorMappedAddress != null)
                {
                    publicIPAddress = xorMappedAddress.getIPAddress();
                    publicPort = xorMappedAddress.getPort();
                }
                else
                {
                    STUNMappedAddressAttribute mappedAddress = message.getMappedAddress();
                    if (mappedAddress == null)
                    {
                        throw new Exception("Server response did not contain public IP address.");
                    }
                    publicIPAddress = mappedAddress.getIPAddress();
                    publicPort = mappedAddress.getPort();
                }

                // Raise the success callback.
                if (timer.stop() && shouldRaise(true))
                {
                    // Raised at most once across all sockets, because shouldRaise(true) sets
                    // _checkSuccess under the lock.
                    raiseSuccess(publicIPAddress, publicPort);
                }
            }
        }
        catch (Exception ex)
        {
            // If the response wasn't valid, raise the failure callback.
            if (timer.stop() && shouldRaise(false))
            {
                // Any thrown exception, such as an unparseable buffer or a missing attribute, ends
                // this socket's check as a failure.
                raiseFailure(ex);
            }
        }
    }

    /**
     * Same countdown rule as checkReceiveFailure, but for a send that could not complete.
     */
    private void checkSendFailure(UdpSendFailureArgs e)
    {
        TimeoutTimer timer = (TimeoutTimer)e.getState();
        UdpSocket socket = e.getSocket();

        // Log the failure and raise the appropriate callback.
        Log.debugFormat("Could not send request to {0}:{1} from {2}:{3}. {4}", new String[] { _checkArgs.getServerIPAddress(), IntegerExtensions.toString(_checkArgs.getServerPort()), socket.getLocalIPAddress(), IntegerExtensions.toString(socket.getLocalPort()), e.getException().getMessage() });
        if (timer.stop() && shouldRaise(false))
        {
            raiseFailure(e.getException());
        }
    }

    /**
     * Starts the receive for the socket that just sent, passing the send state (the timer) on as
     * the receive state.
     */
    private void checkSendSuccess(UdpSendSuccessArgs e)
        throws Exception
    {
        UdpSocket socket = e.getSocket();

        // Log the send.
        Log.debugFormat("Sent request to {0}:{1} from {2}:{3}.", new String[] { _checkArgs.getServerIPAddress(), IntegerExtensions.toString(_checkArgs.getServerPort()), socket.getLocalIPAddress(), IntegerExtensions.toString(socket.getLocalPort()) });

        // Wait for a response.
        Log.debugFormat("Receiving response from {0}:{1} via {2}:{3}...", new String[] { _checkArgs.getServerIPAddress(), IntegerExtensions.toString(_checkArgs.getServerPort()), socket.getLocalIPAddress(), IntegerExtensions.toString(socket.getLocalPort()) });

        // Receive a response with a receive callback.
        ServerCheck failureCheck = this;
        ServerCheck successCheck = this;

        UdpReceiveFailureArgs receiveFailureArgs = null;
        UdpReceiveSuccessArgs receiveSuccessArgs = null;
        UdpReceiveCompleteArgs receiveCompleteArgs = null;

        // Carries the same TimeoutTimer forward, so the receive handlers cast getState() back to
        // TimeoutTimer.
        UdpReceiveArgs receiveArgs = new UdpReceiveArgs(e.getState());
        receiveArgs.setOnFailure(new SingleAction<UdpReceiveFailureArgs>()
            {
                public void invoke(UdpReceiveFailureArgs e)
                {
                    try
                    {
                        failureCheck.checkReceiveFailure(e);
                    }
                    catch (Exception ex)
                    { }
                }
            }
        );
        receiveArgs.setOnSuccess(new SingleAction<UdpReceiveSuccessArgs>()
            {
                public void invoke(UdpReceiveSuccessArgs e)
                {
                    try
                    {
                        successCheck.checkReceiveSuccess(e);
                    }
                    catch (Exception ex)
                    { }
                }
            }
        );

                        Holder<UdpReceiveSuccessArgs> successHolder = new Holder<UdpReceiveSuccessArgs>(receiveSuccessArgs);
                        Holder<UdpReceiveFailureArgs> failureHolder = new Holder<UdpReceiveFailureArgs>(receiveFailureArgs);
                        Holder<UdpReceiveCompleteArgs> completeHolder = new Holder<UdpReceiveCompleteArgs>(receiveCompleteArgs);
        // The holders act as output parameters. When receiveAsync returns true, the code takes the
        // result from the holders and handles it here instead of waiting for the callbacks.
        boolean completed = e.getSocket().receiveAsync(receiveArgs, successHolder, failureHolder, completeHolder);
                        receiveSuccessArgs = successHolder.getValue();
                        receiveFailureArgs = failureHolder.getValue();
                        receiveCompleteArgs = completeHolder.getValue();

        // Only the failure holder is tested. A completed receive with no failure args is treated
        // as a success.
        if (completed)
        {
            if (receiveFailureArgs != null)
            {
                checkReceiveFailure(receiveFailureArgs);
            }
            else
            {
                checkReceiveSuccess(receiveSuccessArgs);
            }
        }
    }

    /**
     * State is the socket given when the timer was built. The timer has already fired, so there is
     * no stop() call and the countdown runs directly.
     */
    private void checkTimeoutCallback(Object state)
    {
        UdpSocket socket = (UdpSocket)state;
        Log.debugFormat("Check to {0}:{1} from {2}:{3} timed out.", new String[] { _checkArgs.getServerIPAddress(), IntegerExtensions.toString(_checkArgs.getServerPort()), socket.getLocalIPAddress(), IntegerExtensions.toString(socket.getLocalPort()) });
        if (shouldRaise(false))
        {
            raiseFailure(new Exception("Check timed out."));
        }
    }

    /**
     * Tries ports on one local address until a bind succeeds, and returns null when none do. A
     * port counts as unusable whether bind reports it in use through the holder or throws.
     */
    private UdpSocket getSocket(String localAddress)
    {
        // Generate a random port to start from.
        UdpSocket socket = new UdpSocket(_checkArgs.getIpv6());
        // Random start point from Randomizer with bounds 1024 and 65536, so concurrent checks tend
        // to pick different ports.
        int startingPort = new Randomizer().next(1024, 65536);

        // Bind a socket. Try to go up first.
        int port = startingPort;
        // Scans upward first. For example, a start of 50000 tries 50000 through 65535, and then
        // the second loop tries 1024 through 49999.
        while (port < 65536)
        {
            try
            {
                boolean addressInUse = false;
                                BooleanHolder addressInUseHolder = new BooleanHolder(addressInUse);
                // The same UdpSocket instance is reused for every bind attempt.
                socket.bind(localAddress, port, addressInUseHolder);
                                addressInUse = addressInUseHolder.getValue();
                if (!addressInUse)
                {
                    return socket;
                }
                else
                {
                    port++;
                }
            }
            catch (Exception ex)
            {
                port++;
            }
        }

        // Try to go down next.
        port = 1024;
        // Covers the ports below the random start that the upward scan skipped.
        while (port < startingPort)
        {
            try
            {
                boolean addressInUse = false;
                                BooleanHolder addressInUseHolder = new BooleanHolder(addressInUse);
                socket.bind(localAddress, port, addressInUseHolder);
                                addressInUse = addressInUseHolder.getValue();
                if (!addressInUse)
                {
                    return socket;
                }
                else
                {
                    port++;
                }
            }
            catch (Exception ex)
            {
                port++;
            }
        }

        // We couldn't find an available socket.
        return null;
    }

    /**
     * Copies the request's settings into the failure args so the handler can tell which server and
     * credentials failed. Nothing happens if no handler is set.
     */
    private void raiseFailure(Exception exception)
    {
        SingleAction<CheckServerFailureArgs> onFailure = _checkArgs.getOnFailure();
        if (onFailure != null)
        {
            CheckServerFailureArgs e = new CheckServerFailureArgs();
            e.setServerIPAddress(_checkArgs.getServerIPAddress());
            e.setServerPort(_checkArgs.getServerPort());
            e.setRelayUsername(_checkArgs.getRelayUsername());
            e.setRelayPassword(_checkArgs.getRelayPassword());
            e.setRelayRealm(_checkArgs.getRelayRealm());
            e.setTimeout(_checkArgs.getTimeout());
            e.setDynamicProperties(_checkArgs.getDynamicProperties());

            e.setException(exception);
            onFailure.invoke(e);
        }
    }

    /**
     * Like raiseFailure, but also passes on the public address and port the server reported.
     */
    private void raiseSuccess(String publicIPAddress, int publicPort)
    {
        SingleAction<CheckServerSuccessArgs> onSuccess = _checkArgs.getOnSuccess();
        if (onSuccess != null)
        {
            CheckServerSuccessArgs e = new CheckServerSuccessArgs();
            e.setServerIPAddress(_checkArgs.getServerIPAddress());
            e.setServerPort(_checkArgs.getServerPort());
            e.setRelayUsername(_checkArgs.getRelayUsername());
            e.setRelayPassword(_checkArgs.getRelayPassword());
            e.setRelayRealm(_checkArgs.getRelayRealm());
            e.setTimeout(_checkArgs.getTimeout());
            e.setDynamicProperties(_checkArgs.getDynamicProperties());

            e.setPublicIPAddress(publicIPAddress);
            e.setPublicPort(publicPort);
            onSuccess.invoke(e);
        }
    }

    /**
     * Builds a TURN allocate request for UDP relaying and sends it from the given socket with the
     * timer as state. The reply goes back through checkSendSuccess and checkReceiveSuccess.
     */
    private void sendAllocateRequest(UdpSocket socket, String nonce, String realm, TimeoutTimer timer)
        throws Exception
    {
        STUNAllocateRequest request = new STUNAllocateRequest();
        request.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));
        // Sends an even-port attribute built with false.
        request.setEvenPort(new STUNEvenPortAttribute(false));
        request.setUsername(new STUNUsernameAttribute(_checkArgs.getRelayUsername()));
        boolean hasRealm = false;
        if (!fm.StringExtensions.isNullOrEmpty(realm))
        {
            hasRealm = true;
            request.setRealm(new STUNRealmAttribute(realm));
        }
        boolean hasNonce = false;
        if (!fm.StringExtensions.isNullOrEmpty(nonce))
        {
            hasNonce = true;
            request.setNonce(new STUNNonceAttribute(nonce));
        }
        // Message integrity needs both values. On the first attempt the nonce is null, so the
        // request goes out unsigned. After a 401 both values come from the server, and the key is
        // derived from username, realm and password.
        if (hasRealm && hasNonce)
        {
            request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(_checkArgs.getRelayUsername(), realm, _checkArgs.getRelayPassword())));
        }
        UdpSendArgs sendArgs = new UdpSendArgs(request.getBytes(), _checkArgs.getServerIPAddress(), _checkArgs.getServerPort(), timer);
        ServerCheck failureCheck = this;
        sendArgs.setOnFailure(new SingleAction<UdpSendFailureArgs>()
            {
                public void invoke(UdpSendFailureArgs e)
                {
                    try
                    {
                        failureCheck.checkSendFailure(e);
                    }
                    catch (Exception ex)
                    { }
                }
            }
        );
        ServerCheck successCheck = this;
        sendArgs.setOnSuccess(new SingleAction<UdpSendSuccessArgs>()
            {
                public void invoke(UdpSendSuccessArgs e)
                {
                    try
                    {
                        successCheck.checkSendSuccess(e);
                    }
                    catch (Exception ex)
                    { }
                }
            }
        );
        socket.sendAsync(sendArgs);
    }

    /// <summary>
    /// Creates a ServerCheck object.
    /// </summary>
    /// <param name="checkArgs">The check args.</param>
    public ServerCheck(CheckServerArgs checkArgs)
        throws Exception
    {
        // Rejecting null here lets every other method use _checkArgs freely.
        if (checkArgs == null)
        {
            throw new Exception("checkArgs cannot be null.");
        }

        // Initialize the object.
        this._checkArgs = checkArgs;
    }

    /**
     * Decides, under the lock, whether this socket's outcome should reach the caller. For example,
     * with three sockets, if two fail the count drops to 2 and then 1 and both return false. When
     * the third fails the count reaches 0 and the failure is raised once. If any socket succeeds
     * first, every later outcome returns false.
     */
    private boolean shouldRaise(boolean success)
    {
        synchronized (_checkCountLock)
        {
            // Decremented on every call, before the decision, so each socket's report counts even
            // when it is suppressed.
            _checkCount--;

            /*
             * Don't raise the success callback if:
             *
             * 1. Another TURN socket already succeeded.
             *
             * Don't raise the failure callback if:
             * 1. Another TURN socket already succeeded.
             * 2. Another TURN socket is pending.
             */
            if (_checkSuccess)
            {
                return false;
            }
            else if (success)
            {
                _checkSuccess = true;
                return true;
            }
            else
            {
                // A failure is held back while other sockets are still pending, since one of them
                // may still succeed.
                if (_checkCount > 0)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }
    }
}
