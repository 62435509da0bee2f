/*
 * Manages a TURN allocation reached over TCP and exposes it as an ICE relayed candidate. It sends
 * CreatePermission, Refresh and deallocating Refresh requests to the TURN server through the
 * message broker it shares with its base candidate. Each request is signed with a long-term key
 * built from the stored username, realm and password. Each request method is paired with a success
 * handler and a failure handler, and the failure handler may resend using a shared _nonce field
 * that every later request reads. _expires tracks when the allocation lapses and decides whether
 * refresh sends anything.
 */
package fm.icelink;

import fm.CallbackState;
import fm.DateExtensions;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.Date;

class ICETcpRelayedCandidate extends ICETcpCandidate
{
	/**
	 * Type preference passed to setPriority; 0 is lower than the 126 and 110 used by the UDP host
	 * and peer-reflexive candidates.
	 */
	private static byte _typePreference = 0;

	/**
	 * Allocation expiry. It is set from the constructor's lifetime and again by each successful
	 * refresh, and refresh(int) compares it against the current time.
	 */
	private Date _expires;
	
	/**
	 * Key under which the caller's ICECreatePermissionArgs ride along on the outgoing request, so
	 * the success and failure handlers, which only receive broker event args, can recover them.
	 */
	private String _createPermissionArgsKey = "fm.icelink.icetcprelayedcandidate.createpermissionargs";

	private TransportAddress _mappedAddress;

	private TransportAddress _serverAddress;

	private String _turnPassword;

	private String _turnRealm;

	private String _turnUsername;

	/**
	 * Current server nonce. It starts as the constructor value (empty when null) and is replaced
	 * whenever a failure carries a stale-nonce error, so the next attempt uses the fresh value.
	 */
	private String _nonce; 

    /**
     * Each raise helper copies the remote address and dynamic properties from the caller's args
     * into a new event object, and does nothing when the matching callback is unset.
     */
    private void raiseCreatePermissionComplete(ICECreatePermissionArgs args)
    {
        if (args.getOnComplete() != null)
        {
            ICECreatePermissionCompleteArgs p = new ICECreatePermissionCompleteArgs();
            p.setRemoteAddress(args.getRemoteAddress());
            p.setDynamicProperties(args.getDynamicProperties());

            args.getOnComplete().invoke(p);
        }
    }

    private void raiseCreatePermissionFailure(ICECreatePermissionArgs args, Exception exception)
    {
        if (args.getOnFailure() != null)
        {
        	ICECreatePermissionFailureArgs p = new ICECreatePermissionFailureArgs();
            p.setRemoteAddress(args.getRemoteAddress());
            p.setDynamicProperties(args.getDynamicProperties());
			p.setException(exception);

			args.getOnFailure().invoke(p);
        }
    }

    private void raiseCreatePermissionSuccess(ICECreatePermissionArgs args)
    {
        if (args.getOnSuccess() != null)
        {
            ICECreatePermissionSuccessArgs p = new ICECreatePermissionSuccessArgs();
            p.setRemoteAddress(args.getRemoteAddress());
            p.setDynamicProperties(args.getDynamicProperties());

            args.getOnSuccess().invoke(p);
        }
    }

	/**
	 * Builds and sends one CreatePermission attempt. The attempt index comes back in the failure
	 * args, which lets createPermissionFailure cap the retries.
	 */
	private void createPermission(ICECreatePermissionArgs createPermissionArgs, int attempt) throws Exception
	{		
		final ICETcpRelayedCandidate successCandidate = this;
		final ICETcpRelayedCandidate failureCandidate = this;

		STUNCreatePermissionRequest request = new STUNCreatePermissionRequest();
        // Only the peer IP is carried, with port 0, because TURN permissions are granted per IP
        // address; the transaction id is passed because the XOR encoding depends on it.
        request.setXorPeerAddress(new STUNXorPeerAddressAttribute(createPermissionArgs.getRemoteAddress().getIPAddress(), 0, request.getTransactionId()));
		request.setUsername(new STUNUsernameAttribute(this.getTurnUsername()));
		request.setRealm(new STUNRealmAttribute(this.getTurnRealm()));
		// _nonce is read when the request is built, so a retry after a stale-nonce failure carries
		// the nonce taken from that error.
		request.setNonce(new STUNNonceAttribute(_nonce));
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(this.getTurnUsername(), this.getTurnRealm(), this.getTurnPassword())));

		ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, this.getServerAddress());
		sendRequestArgs.setAttempt(attempt);
		sendRequestArgs.setMaxAttempts(7);
		sendRequestArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>()
		{
			public void invoke(ICESendRequestSuccessArgs e)
			{
				try
				{
					successCandidate.createPermissionSuccess(e);
				}
				catch (Exception ex)
				{
				}
			}
		});
		sendRequestArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>()
		{
			public void invoke(ICESendRequestFailureArgs e)
			{
				try
				{
					failureCandidate.createPermissionFailure(e);
				}
				catch (Exception ex)
				{
				}
			}
		});
		// Stored on the request rather than in a field, so several permission requests can be
		// pending at once without overwriting each other's args.
		sendRequestArgs.setDynamicValue(_createPermissionArgsKey, createPermissionArgs);
		super.getMessageBroker().sendRequest(sendRequestArgs);
	}

	/**
	 * Public entry point; the first send is attempt 0.
	 */
	public void createPermission(ICECreatePermissionArgs createPermissionArgs) throws Exception
	{
		createPermission(createPermissionArgs, 0);
	}

	/**
	 * Failures at attempts 0 to 2 are resent with attempt + 1 after a stale nonce (the new nonce
	 * is stored first) or a server error. Any other error, or any failure at attempt 3 or above,
	 * raises failure and then complete. Example: attempt 0 stale nonce, attempt 1 server error,
	 * attempt 2 stale nonce, then attempt 3 fails with anything, which gives four sends and a
	 * final failure saying it failed after several attempts.
	 */
	private void createPermissionFailure(ICESendRequestFailureArgs e) throws Exception
	{
		ICECreatePermissionArgs dynamicValue = (ICECreatePermissionArgs)e.getDynamicValue(_createPermissionArgsKey);
		if (e.getAttempt() < 3)
		{
			if (e.getException() instanceof STUNStaleNonceException)
			{
				STUNStaleNonceException exception = (STUNStaleNonceException)e.getException();
				_nonce = exception.getNonce().getValue();
			}
			else if (e.getException() instanceof STUNServerErrorException)
			{
			}
			else
			{
    			// The broker's exception is kept as the cause of the new one, and complete follows
    			// failure, so callers get both callbacks.
    			this.raiseCreatePermissionFailure(dynamicValue, new Exception(StringExtensions.format("CreatePermission request failed for {0}. {1}", this.toString(), e.getException().getMessage()), e.getException()));
    			this.raiseCreatePermissionComplete(dynamicValue);

				return;
			}

			// Reached only for stale-nonce and server-error failures. The resend happens
			// immediately, with no pause, and carries the same caller args.
			this.createPermission(dynamicValue, e.getAttempt() + 1);
		}
		else
		{
			this.raiseCreatePermissionFailure(dynamicValue, new Exception(StringExtensions.format("CreatePermission request failed for {0} after several attempts. {1}", this.toString(), e.getException().getMessage()), e.getException()));
			this.raiseCreatePermissionComplete(dynamicValue);

			return;
		}
	}

	/**
	 * Discarded packets reported by the broker are only logged. The caller then gets success
	 * followed by complete.
	 */
	private void createPermissionSuccess(ICESendRequestSuccessArgs e) 
	{
		if (e.getDiscardedPacketCount() > 0)
		{
		    if (Log.getIsWarnEnabled())
		    {
		        Log.warnFormat("{0} packets discarded while creating permission for {1}.", new String[] { IntegerExtensions.toString(e.getDiscardedPacketCount()), this.toString() });
		    }
		}

		ICECreatePermissionArgs dynamicValue = (ICECreatePermissionArgs)e.getDynamicValue(_createPermissionArgsKey);
		this.raiseCreatePermissionSuccess(dynamicValue);
		this.raiseCreatePermissionComplete(dynamicValue);		
	}

	private static String _callbackStateKey = "fm.icelink.callbackstate";

	/**
	 * Releases the allocation with a Refresh whose lifetime is 0, which TURN treats as a delete.
	 * callbackState is carried on the request and executed once the exchange ends.
	 */
	private void deallocate(CallbackState callbackState, int attempt) throws Exception
	{
		final ICETcpRelayedCandidate successCandidate = this;
		final ICETcpRelayedCandidate failureCandidate = this;

		STUNRefreshRequest request = new STUNRefreshRequest();
		request.setLifetime(new STUNLifetimeAttribute(0));
		request.setUsername(new STUNUsernameAttribute(this.getTurnUsername()));
		request.setRealm(new STUNRealmAttribute(this.getTurnRealm()));
		request.setNonce(new STUNNonceAttribute(_nonce));
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(this.getTurnUsername(), this.getTurnRealm(), this.getTurnPassword())));

		ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, this.getServerAddress());
		sendRequestArgs.setAttempt(attempt);
		sendRequestArgs.setMaxAttempts(7);
		sendRequestArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>()
		{
			public void invoke(ICESendRequestSuccessArgs e)
			{
				try
				{
					successCandidate.deallocateSuccess(e);
				}
				catch (Exception ex)
				{
				}
			}
		});
		sendRequestArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>()
		{
			public void invoke(ICESendRequestFailureArgs e)
			{
				try
				{
					failureCandidate.deallocateFailure(e);
				}
				catch (Exception ex)
				{
				}
			}
		});
		// Stored under _callbackStateKey so whichever handler ends the exchange can run it.
		sendRequestArgs.setDynamicValue(_callbackStateKey, callbackState);
		super.getMessageBroker().sendRequest(sendRequestArgs);
	}

	public void deallocate(CallbackState callbackState) throws Exception
	{
		this.deallocate(callbackState, 0);
	}

	/**
	 * Uses the same retry rules as createPermissionFailure, but each resend first pauses via
	 * ManagedThread.sleep(20). Every terminal path runs callbackState instead of raising events,
	 * and skips it when it is null.
	 */
	private void deallocateFailure(ICESendRequestFailureArgs e) throws Exception
	{
		CallbackState dynamicValue = (CallbackState)e.getDynamicValue(_callbackStateKey);
		// Removed from these args straight away. A retry puts it on the new request, so it stays
		// attached to only the one pending request and runs only once.
		e.unsetDynamicValue(_callbackStateKey);

		if (e.getAttempt() < 3)
		{
			if (e.getException() instanceof STUNStaleNonceException)
			{
				STUNStaleNonceException exception = (STUNStaleNonceException)e.getException();
				_nonce = exception.getNonce().getValue();
			}
			else if (e.getException() instanceof STUNServerErrorException)
			{
			}
			else
			{
    			if (Log.getIsDebugEnabled())
    			{
    			    Log.debugFormat("Deallocate failed for {0}. {1}", new String[] { this.toString(), e.getException().getMessage() });
    			}

    			if (dynamicValue != null)
    			{
    				dynamicValue.execute();
    			}

			    return;
			}

			ManagedThread.sleep(20);

			this.deallocate(dynamicValue, e.getAttempt() + 1);	
		}
		else
 		{
 		    if (Log.getIsWarnEnabled())
 		    {
 		        Log.warnFormat("Deallocate failed for {0} after several attempts. {1}", new String[] { this.toString(), e.getException().getMessage() });
 		    }

 		    if (dynamicValue != null)
			{
			    dynamicValue.execute();
			}
 		}
 	}

	/**
	 * On success the allocation is gone; only the callback state, if present, is run.
	 */
	private void deallocateSuccess(ICESendRequestSuccessArgs e)
	{
	    if (e.getDiscardedPacketCount() > 0)
		{
		    if (Log.getIsWarnEnabled())
		    {
		        Log.warnFormat("{0} packets discarded while deallocating {1}.", new String[] { IntegerExtensions.toString(e.getDiscardedPacketCount()), this.toString() });
		    }
		}

		CallbackState dynamicValue = (CallbackState)e.getDynamicValue(_callbackStateKey);
		e.unsetDynamicValue(_callbackStateKey);

		if (dynamicValue != null)
		{
			dynamicValue.execute();
		}
	}

	public TransportAddress getMappedAddress()
	{
		return _mappedAddress;
	}

	public TransportAddress getServerAddress() 
	{
		return _serverAddress;
	}

	public String getTurnPassword() 
	{
		return _turnPassword;
	}

	public String getTurnRealm()
	{
		return _turnRealm;
	}

	public String getTurnUsername()
	{
		return _turnUsername;
	}

	/**
	 * _expires and _nonce get placeholder values before the setters run, and both are replaced
	 * later: _nonce with the given value (empty if null) and _expires with now plus lifetime
	 * seconds.
	 */
	public ICETcpRelayedCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, ICETcpCandidate baseCandidate, TransportAddress mappedAddress, TransportAddress serverAddress, int lifetime, String turnUsername, String turnRealm, String turnPassword, String nonce) throws Exception
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);

		_expires = new Date();
		_nonce = StringExtensions.empty;

		super.updateFromBaseCandidate(this);
		this.setMappedAddress(mappedAddress);
		this.setServerAddress(serverAddress);
		this.setTurnUsername(turnUsername);
		this.setTurnRealm(turnRealm);
		this.setTurnPassword(turnPassword);
		_nonce = (nonce != null) ? nonce : StringExtensions.empty;

		if (baseCandidate != null)
		{
			// Reuses the base candidate's broker, so TURN requests go over the base's connection.
			// With a TCP host as base, this candidate also registers itself on the host and takes
			// its priority from the host's local preference; any other base leaves the priority
			// unset here.
			super.setMessageBroker(baseCandidate.getMessageBroker());
			if (baseCandidate instanceof ICETcpHostCandidate)
			{
				ICETcpHostCandidate candidate = (ICETcpHostCandidate)baseCandidate;
				candidate.setRelayedCandidate(this);
				super.setPriority(_typePreference, candidate.getLocalPreference());
			}
		}

		_expires = DateExtensions.addSeconds(DateExtensions.getUtcNow(), lifetime);
	}

	public boolean refresh() throws Exception
	{
		return this.refresh(0);
	}

	/**
	 * Sends a Refresh only within the margin before _expires and returns whether it did. A false
	 * result means nothing was sent and no handler will run.
	 */
	private boolean refresh(int attempt) throws Exception
	{
		// Only refresh once the allocation is close to expiring.
		if (DateExtensions.getTicks(DateExtensions.getUtcNow()) > (DateExtensions.getTicks(_expires) - 600000000L))
		{
			final ICETcpRelayedCandidate successCandidate = this;
			final ICETcpRelayedCandidate failureCandidate = this;

			// No lifetime attribute is set, so the server chooses the extension, and
			// refreshSuccess reads back whatever it grants.
			STUNRefreshRequest request = new STUNRefreshRequest();
			request.setUsername(new STUNUsernameAttribute(this.getTurnUsername()));
			request.setRealm(new STUNRealmAttribute(this.getTurnRealm()));
			request.setNonce(new STUNNonceAttribute(_nonce));
			request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(this.getTurnUsername(), this.getTurnRealm(), this.getTurnPassword())));

			ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, this.getServerAddress());
			sendRequestArgs.setAttempt(attempt);
			sendRequestArgs.setMaxAttempts(7);
			sendRequestArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>()
			{
				public void invoke(ICESendRequestSuccessArgs e)
				{
					try
					{
						successCandidate.refreshSuccess(e);
					}
					catch (Exception ex)
					{
					}
				}
			});
			sendRequestArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>()
			{
				public void invoke(ICESendRequestFailureArgs e)
				{
					try
					{
						failureCandidate.refreshFailure(e);
					}
					catch (Exception ex)
					{
					}
				}
			});
			super.getMessageBroker().sendRequest(sendRequestArgs);

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Uses the same retry rules and pause as deallocateFailure. A retry goes back through
	 * refresh(int), so the expiry check runs again before resending. Terminal failures are only
	 * logged, and _expires keeps its old value.
	 */
	private void refreshFailure(ICESendRequestFailureArgs e) throws Exception
	{		
		if (e.getAttempt() < 3)
		{
			if (e.getException() instanceof STUNStaleNonceException)
			{
				STUNStaleNonceException exception = (STUNStaleNonceException)e.getException();
				_nonce = exception.getNonce().getValue();
			}
			else if (e.getException() instanceof STUNServerErrorException)
			{
			}
			else
			{
    			if (Log.getIsWarnEnabled())
    			{
    			    Log.warnFormat("Refresh failed for {0}. {1}", new String[] { this.toString(), e.getException().getMessage() });
    			}

			    return;
			}

			ManagedThread.sleep(20);

			this.refresh(e.getAttempt() + 1);	
		}
		else
 		{
 		    if (Log.getIsWarnEnabled())
 		    {
 		        Log.warnFormat("Refresh failed for {0} after several attempts. {1}", new String[] { this.toString(), e.getException().getMessage() });
 		    }
 		}
 	}

	private void refreshSuccess(ICESendRequestSuccessArgs e)
	{
	    if (e.getDiscardedPacketCount() > 0)
		{
		    if (Log.getIsWarnEnabled())
		    {
		        Log.warnFormat("{0} packets discarded while refreshing {1}.", new String[] { IntegerExtensions.toString(e.getDiscardedPacketCount()), this.toString() });
		    }
		}

		// A response without a lifetime attribute leaves _expires unchanged.
		STUNLifetimeAttribute lifetime = e.getResponse().getLifetime();
		if (lifetime != null)
		{
		    if (Log.getIsDebugEnabled())
		    {
		        Log.debugFormat("Allocation extended by {0} seconds for {1}.", new String[] { IntegerExtensions.toString(lifetime.getLifetime()), this.toString() });
		    }

			_expires = DateExtensions.addSeconds(DateExtensions.getUtcNow(), lifetime.getLifetime());
		}
	}

	private void setMappedAddress(TransportAddress value)
	{
		_mappedAddress = value;
	}

	private void setServerAddress(TransportAddress value) 
	{
		_serverAddress = value;
	}

	private void setTurnPassword(String value)
	{
		_turnPassword = value;
	}
	
	private void setTurnRealm(String value) 
	{
		_turnRealm = value;
	}
	
	private void setTurnUsername(String value) 
	{
		_turnUsername = value;
	}
}
