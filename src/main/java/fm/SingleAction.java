package fm;

/**
 * A callback that takes one argument.
 */
public interface SingleAction<T> {
    /**
     * Runs the callback with p; the caller decides what p holds.
     */
    void invoke(T p);
}
