package fm;

/**
 * A callback that takes three arguments.
 */
public interface Action3<T1, T2, T3> {
    /**
     * No checked exception is declared, so implementations must wrap their own.
     */
    void invoke(T1 p1, T2 p2, T3 p3);
}
