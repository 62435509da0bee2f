package fm.icelink;

/**
 * 437 Allocation Mismatch: no allocation matches the request, or one already exists.
 */
class STUNAllocationMismatchException extends STUNException {
    private static final long serialVersionUID = 1L;

    public STUNAllocationMismatchException() {
        // The reason phrase of code 437; STUNException maps between code and class.
        super("Allocation Mismatch");
    }
}
