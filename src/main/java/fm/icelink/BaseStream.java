package fm.icelink;

import fm.ArrayExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.Dynamic;
import fm.SingleAction;

/** 
 * The base class for a media stream. A Stream exposes events, such as
 * OnLinkInit, OnLinkUp, OnLinkDown, OnLinkReceiveSCTP, OnLinkReceiveRTP
 * and OnLinkReceiveRTCP, designed to help manage the underlying network streams.
 */
public abstract class BaseStream extends Dynamic 
{
	/**
	 * Holds the per-stream settings and the event multicasts. Each raise method copies the
	 * delegate into a local first, so an add or remove during dispatch does not change the current
	 * invocation.
	 */
	private boolean _multiplexRtpRtcp;
	private boolean _offerDtls;
	private Direction _direction;
	
	private SingleAction<StreamLinkDownArgs> _onLinkDown;
	
	public SingleAction<StreamLinkDownArgs> addOnLinkDown(SingleAction<StreamLinkDownArgs> value) 
	{
		// Returns the handler it was given, so the caller can pass that same reference to
		// removeOnLinkDown later.
		_onLinkDown = Delegate.combine(_onLinkDown, value); return value;
	}

	private SingleAction<StreamLinkInitArgs> _onLinkInit;
	
	public SingleAction<StreamLinkInitArgs> addOnLinkInit(SingleAction<StreamLinkInitArgs> value) 
	{
		_onLinkInit = Delegate.combine(_onLinkInit, value); return value;
	}

	private SingleAction<StreamLinkReceiveRTCPArgs> _onLinkReceiveRTCP;
	
	public SingleAction<StreamLinkReceiveRTCPArgs> addOnLinkReceiveRTCP(SingleAction<StreamLinkReceiveRTCPArgs> value) 
	{
		_onLinkReceiveRTCP = Delegate.combine(_onLinkReceiveRTCP, value); return value;
	}

	private SingleAction<StreamLinkReceiveRTPArgs> _onLinkReceiveRTP;
	
	public SingleAction<StreamLinkReceiveRTPArgs> addOnLinkReceiveRTP(SingleAction<StreamLinkReceiveRTPArgs> value) 
	{
		_onLinkReceiveRTP = Delegate.combine(_onLinkReceiveRTP, value); return value;
	}

	private SingleAction<StreamLinkReceiveSCTPArgs> _onLinkReceiveSCTP;
	
	public SingleAction<StreamLinkReceiveSCTPArgs> addOnLinkReceiveSCTP(SingleAction<StreamLinkReceiveSCTPArgs> value) 
	{
		_onLinkReceiveSCTP = Delegate.combine(_onLinkReceiveSCTP, value); return value;
	}

	private SingleAction<StreamLinkUpArgs> _onLinkUp;
	
	public SingleAction<StreamLinkUpArgs> addOnLinkUp(SingleAction<StreamLinkUpArgs> value) 
	{
		_onLinkUp = Delegate.combine(_onLinkUp, value); return value;
	}

	private SingleAction<UnhandledExceptionArgs> _onUnhandledException;
	
	public SingleAction<UnhandledExceptionArgs> addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) 
	{
		_onUnhandledException = Delegate.combine(_onUnhandledException, value); return value;
	}
	
	private StreamProtocol _protocol;
	private StreamType _type;
	
	/**
	 * Constructs a new Stream.
	 * @param type The stream type.
	 * @param protocol The stream protocol.
	 */
	public BaseStream(StreamType type, StreamProtocol protocol)
	{
		this.setType(type);
		this.setProtocol(protocol);
	}
	
	/**
	 * Gets the stream direction (send/receive or send or receive).
	 * @return The stream direction (send/receive or send or receive).
	 */
	public Direction getDirection()
	{
		return _direction;
	}
	
	/**
	 * Gets a value that controls whether RTP and RTCP
	 * traffic is multiplexed.
	 * @return True if RTP and RTCP traffic is multiplexed.
	 */
	public boolean getMultiplexRtpRtcp()
	{
		return _multiplexRtpRtcp;
	}
	
	/**
	 * Gets a value that controls whether the local machine offers DTLS.
	 * @return True if the local machine offers DTLS.
	 */
	public boolean getOfferDtls()
	{
		return _offerDtls;
	}
	
	/**
	 * Gets the stream protocol (SCTP or RTP).
	 * @return The stream protocol (SCTP or RTP).
	 */
	public StreamProtocol getProtocol()
	{
		return _protocol;
	}
	
	/**
	 * Gets the stream type (audio or video or data).
	 * @return The stream type (audio or video or data).
	 */
	public StreamType getType()
	{
		return _type;
	}
	
	/**
	 * mediaIndex is not used by the down and init events; only raiseUp reads it.
	 */
	void raiseDown(LinkDownArgs e, int streamIndex, int mediaIndex) throws Exception 
	{
		SingleAction<StreamLinkDownArgs> onLinkDown = _onLinkDown;
		if (onLinkDown != null)
		{
			try
			{
				StreamLinkDownArgs p = new StreamLinkDownArgs();
				p.setStream((Stream)this);
				p.setStreamIndex(streamIndex);
				p.setConference(e.getConference());
				p.setLink(e.getLink());
				p.setTimedOut(e.getTimedOut());
				p.setIsSwitchingRoles(e.getIsSwitchingRoles());
				p.setDeadStreamDetected(e.getDeadStreamDetected());
				p.setRelayFailureDetected(e.getRelayFailureDetected());
				p.setNewOfferReceived(e.getNewOfferReceived());
				// The event args share this stream's dynamic properties instead of getting a
				// snapshot.
				p.setDynamicProperties(super.getDynamicProperties());
				p.setException(e.getException());
				onLinkDown.invoke(p);
			}
			catch (Exception ex)
			{
			    // A handler exception first goes to OnUnhandledException. If nothing marks it as
			    // handled, it is rethrown asynchronously so the caller of raise does not see it.
			    boolean handled = this.raiseUnhandledException(ex);
			    if (!handled)
                {
                    AsyncException.asyncThrow(ex, "Stream -> OnLinkDown");
                }
			}
		}
	}
	
	void raiseInit(LinkInitArgs e, int streamIndex, int mediaIndex) throws Exception 
	{
		SingleAction<StreamLinkInitArgs> onLinkInit = _onLinkInit;
		if (onLinkInit != null)
		{
			try
			{
				StreamLinkInitArgs p = new StreamLinkInitArgs();
				p.setStream((Stream)this);
				p.setStreamIndex(streamIndex);
				p.setConference(e.getConference());
				p.setLink(e.getLink());
				p.setDynamicProperties(super.getDynamicProperties());
				p.setInitiator(e.getInitiator());
				onLinkInit.invoke(p);
			}
			catch (Exception ex)
			{
			    boolean handled = this.raiseUnhandledException(ex);
			    if (!handled)
                {
                    AsyncException.asyncThrow(ex, "Stream -> OnLinkInit");
                }
			}
		}
	}
	
	void raiseReceiveRTCP(StreamLinkReceiveRTCPArgs args) throws Exception 
	{
		SingleAction<StreamLinkReceiveRTCPArgs> onLinkReceiveRTCP = _onLinkReceiveRTCP;
		if (onLinkReceiveRTCP != null)
		{
			try
			{
				onLinkReceiveRTCP.invoke(args);
			}
			catch (Exception ex)
			{
			    boolean handled = this.raiseUnhandledException(ex);
			    if (!handled)
                {
                    AsyncException.asyncThrow(ex, "Stream -> OnLinkReceiveRTCP");
                }
			}
		}
	}
	
	void raiseReceiveRTP(StreamLinkReceiveRTPArgs args) throws Exception 
	{
		SingleAction<StreamLinkReceiveRTPArgs> onLinkReceiveRTP = _onLinkReceiveRTP;
		if (onLinkReceiveRTP != null)
		{
			try
			{
				onLinkReceiveRTP.invoke(args);
			}
			catch (Exception ex)
			{
			    boolean handled = this.raiseUnhandledException(ex);
			    if (!handled)
                {
                    AsyncException.asyncThrow(ex, "Stream -> OnLinkReceiveRTP");
                }
			}
		}
	}
	
	void raiseReceiveSCTP(StreamLinkReceiveSCTPArgs args) throws Exception 
	{
		SingleAction<StreamLinkReceiveSCTPArgs> onLinkReceiveSCTP = _onLinkReceiveSCTP;
		if (onLinkReceiveSCTP != null)
		{
			try
			{
				onLinkReceiveSCTP.invoke(args);
			}
			catch (Exception ex)
			{
			    boolean handled = this.raiseUnhandledException(ex);
			    if (!handled)
                {
                    AsyncException.asyncThrow(ex, "Stream -> OnLinkReceiveSCTP");
                }
			}
		}
	}
	
	/**
	 * Returns true only when a handler set Handled. If that handler itself throws, the exception
	 * is rethrown asynchronously and the Handled value read afterwards is still returned.
	 */
	boolean raiseUnhandledException(Exception exception) throws Exception 
	{
		SingleAction<UnhandledExceptionArgs> onUnhandledException = _onUnhandledException;
		if (onUnhandledException != null)
		{
			UnhandledExceptionArgs args = new UnhandledExceptionArgs();
			args.setException(exception);
			UnhandledExceptionArgs p = args;
			try
			{
				onUnhandledException.invoke(p);
			}
			catch (Exception ex)
			{
				AsyncException.asyncThrow(ex, "Stream -> OnUnhandledException");
			}
			
			return p.getHandled();
		}
		
		return false;
	}
	
	void raiseUp(LinkUpArgs e, int streamIndex, int mediaIndex) throws Exception 
	{
		SingleAction<StreamLinkUpArgs> onLinkUp = _onLinkUp;
		if (onLinkUp != null)
		{
			try
			{
				Stream[] negotiatedStreams = e.getNegotiatedStreams();
				StreamLinkUpArgs p = new StreamLinkUpArgs();
				p.setStream((Stream)this);
				p.setStreamIndex(streamIndex);
				p.setConference(e.getConference());
				p.setLink(e.getLink());
				p.setDynamicProperties(super.getDynamicProperties());
				p.setNegotiatedStreams(negotiatedStreams);
				// mediaIndex chooses this stream's negotiated counterpart. When the array is null
				// or too short, the counterpart is null and no exception is raised.
				p.setNegotiatedStream(negotiatedStreams != null && mediaIndex < ArrayExtensions.getLength(negotiatedStreams) ? negotiatedStreams[mediaIndex] : null);
				onLinkUp.invoke(p);
			}
			catch (Exception ex)
			{
			    boolean handled = this.raiseUnhandledException(ex);
			    if (!handled)
                {
                    AsyncException.asyncThrow(ex, "Stream -> OnLinkUp");
                }
			}
		}
	}
	
	public void removeOnLinkDown(SingleAction<StreamLinkDownArgs> value) 
	{
		_onLinkDown = Delegate.remove(_onLinkDown, value);
	}
	
	public void removeOnLinkInit(SingleAction<StreamLinkInitArgs> value) 
	{
		_onLinkInit = Delegate.remove(_onLinkInit, value);
	}
	
	public void removeOnLinkReceiveRTCP(SingleAction<StreamLinkReceiveRTCPArgs> value) 
	{
		_onLinkReceiveRTCP = Delegate.remove(_onLinkReceiveRTCP, value);
	}
	
	public void removeOnLinkReceiveRTP(SingleAction<StreamLinkReceiveRTPArgs> value) 
	{
		_onLinkReceiveRTP = Delegate.remove(_onLinkReceiveRTP, value);
	}
	
	public void removeOnLinkReceiveSCTP(SingleAction<StreamLinkReceiveSCTPArgs> value) 
	{
		_onLinkReceiveSCTP = Delegate.remove(_onLinkReceiveSCTP, value);
	}
	
	public void removeOnLinkUp(SingleAction<StreamLinkUpArgs> value) 
	{
		_onLinkUp = Delegate.remove(_onLinkUp, value);
	}
	
	public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) 
	{
		_onUnhandledException = Delegate.remove(_onUnhandledException, value);
	}
	
	/**
	 * Sets the stream direction (send/receive or send or receive).
	 * @param value The stream direction (send/receive or send or receive).
	 */
	public void setDirection(Direction value)
	{
		_direction = value;
	}
	
	/**
	 * Sets a value that controls whether RTP and RTCP
	 * traffic is multiplexed.
	 * @param value True if RTP and RTCP traffic is multiplexed.
	 */
	public void setMultiplexRtpRtcp(boolean value)
	{
		_multiplexRtpRtcp = value;
	}
	
	/**
	 * Sets a value that controls whether the local machine offers DTLS.
	 * @param value True if the local machine offers DTLS.
	 */
	public void setOfferDtls(boolean value)
	{
		_offerDtls = value;
	}
	
	/**
	 * Type and protocol are set only by the constructor and package code, so both are fixed for
	 * public users.
	 */
	void setProtocol(StreamProtocol value) 
	{
		_protocol = value;
	}
	
	void setType(StreamType value) 
	{
		_type = value;
	}
}
