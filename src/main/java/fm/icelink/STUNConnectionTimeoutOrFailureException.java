package fm.icelink;

 class STUNConnectionTimeoutOrFailureException extends STUNException {
  private static final long serialVersionUID = 1L;


  /** @hide 
  * Creates an exception.
  */
  public STUNConnectionTimeoutOrFailureException(final String message) {
    super(message);
  }

  /** @hide 
  * Creates an exception.
  */
  public STUNConnectionTimeoutOrFailureException() {
    // Passes a null message through, so callers can raise this without giving any detail.
    this(null);
  }

}
