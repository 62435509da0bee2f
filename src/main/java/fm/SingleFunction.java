package fm;

/**
 * A function that takes one argument and returns a value.
 */
public interface SingleFunction<T, R> {
    /**
     * Computes the result for p; the caller decides what p holds.
     */
    R invoke(T p);
}
