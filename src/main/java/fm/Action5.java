package fm;

/**
 * A callback that takes five arguments.
 */
public interface Action5<T1, T2, T3, T4, T5> {
    /**
     * No checked exception is declared, so implementations must wrap their own.
     */
    void invoke(T1 p1, T2 p2, T3 p3, T4 p4, T5 p5);
}
