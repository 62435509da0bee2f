package fm.icelink;

/**
 * The TURN operation a request is authenticated for (TCP Connect and ConnectionBind count as
 * Allocate); named in the log when the server refuses a request.
 */
enum RelayOperation {
    Allocate,
    Refresh,
    CreatePermission
}
