package fm;

/**
 * A function that takes no arguments and returns a value.
 */
public interface EmptyFunction<R> {
    R invoke();
}
