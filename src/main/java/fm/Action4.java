package fm;

/**
 * A callback that takes four arguments.
 */
public interface Action4<T1, T2, T3, T4> {
    /**
     * No checked exception is declared, so implementations must wrap their own.
     */
    void invoke(T1 p1, T2 p2, T3 p3, T4 p4);
}
