package fm.icelink;

/// <summary>
/// Represents server event args.
/// </summary>
public class ServerEventArgs
{
    private AllocateInfo _allocateInfo;
    private boolean _cancelled;
    private String _cancelledError;

    /// <summary>
    /// Cancels the event.
    /// </summary>
    public void cancel(String error)
    {
        EventType eventType = getEventType();
        if (eventType == EventType.BeforeBinding || eventType == EventType.BeforeAllocate || eventType == EventType.BeforeCreatePermission || eventType == EventType.BeforeRefresh || eventType == EventType.BeforeSend)
        {
            setCancelled(true);
            setCancelledError(error);
        }
    }

    /// <summary>
    /// Gets the allocate info for an allocate event.
    /// </summary>
    public AllocateInfo getAllocateInfo()
    {
        return _allocateInfo;
    }

    /**
     * This getter and getCancelledError are read within the package after handlers run, so they
     * can tell whether the action was cancelled and why.
     */
    boolean getCancelled()
    {
        return this._cancelled; 
    }

    String getCancelledError()
    {
        return this._cancelledError; 
    }

    /**
     * Only the info object that matches the event type is expected to be set. The others stay
     * null.
     */
    private ConnectInfo _connectInfo;
    /// <summary>
    /// Gets the connect info for a connect event.
    /// </summary>
    public ConnectInfo getConnectInfo()
    {
        return _connectInfo;
    }

    private ConnectionBindInfo _connectionBindInfo;
    /// <summary>
    /// Gets the connect info for a connect-bind event.
    /// </summary>
    public ConnectionBindInfo getConnectionBindInfo()
    {
        return _connectionBindInfo;
    }

    private CreatePermissionInfo _createPermissionInfo;
    /// <summary>
    /// Gets the create permission info for a create-permission event.
    /// </summary>
    public CreatePermissionInfo getCreatePermissionInfo()
    {
        return _createPermissionInfo;
    }

    private EventType _eventType;
    /// <summary>
    /// Gets the event type.
    /// </summary>
    public EventType getEventType()
    {
        return _eventType;
    }

    private ProtocolType _protocolType;
    /// <summary>
    /// Gets the protocol type.
    /// </summary>
    public ProtocolType getProtocolType()
    {
        return _protocolType;
    }

    private ReceiveInfo _receiveInfo;
    /// <summary>
    /// Gets the receive info for a receive event.
    /// </summary>
    public ReceiveInfo getReceiveInfo()
    {
        return _receiveInfo;
    }

    private RefreshInfo _refreshInfo;
    /// <summary>
    /// Gets the refresh info for a refresh event.
    /// </summary>
    public RefreshInfo getRefreshInfo()
    {
        return _refreshInfo;
    }

    private TransportAddress _remoteAddress;
    /// <summary>
    /// Gets the remote address.
    /// </summary>
    public TransportAddress getRemoteAddress()
    {
        return _remoteAddress;
    }

    private SendInfo _sendInfo;
    /// <summary>
    /// Gets the send info for a send event.
    /// </summary>
    public SendInfo getSendInfo()
    {
        return _sendInfo;
    }

    private Server _server;
    /// <summary>
    /// Gets the server.
    /// </summary>
    public Server getServer()
    {
        return _server;
    }

    /**
     * Only the server and remote address are set here. The event type, protocol and info objects
     * are assigned later through the package setters.
     */
    ServerEventArgs(Server server, TransportAddress remoteAddress)
    {
        setServer(server);
        setRemoteAddress(remoteAddress);
    }

    void setAllocateInfo(AllocateInfo value)
    {
        this._allocateInfo = value;
    }

    void setCancelled(boolean value)
    {
        this._cancelled = value;
    }

    void setCancelledError(String value)
    {
        this._cancelledError = value;
    }

    void setConnectInfo(ConnectInfo value)
    {
        this._connectInfo = value;
    }

    void setConnectionBindInfo(ConnectionBindInfo value)
    {
        this._connectionBindInfo = value;
    }

    void setCreatePermissionInfo(CreatePermissionInfo value)
    {
        this._createPermissionInfo = value;
    }

    void setEventType(EventType value)
    {
        this._eventType = value;
    }

    void setProtocolType(ProtocolType value)
    {
        this._protocolType = value;
    }

    void setReceiveInfo(ReceiveInfo value)
    {
        this._receiveInfo = value;
    }

    void setRefreshInfo(RefreshInfo value)
    {
        this._refreshInfo = value;
    }

    void setRemoteAddress(TransportAddress value)
    {
        this._remoteAddress = value;
    }

    void setSendInfo(SendInfo value)
    {
        this._sendInfo = value;
    }

    void setServer(Server value)
    {
        this._server = value;
    }
}
