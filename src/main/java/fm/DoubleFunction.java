package fm;

/**
 * A function that takes two arguments and returns a value.
 */
public interface DoubleFunction<T1, T2, R> {
    R invoke(T1 p1, T2 p2);
}
