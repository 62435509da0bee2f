package fm;

/**
 * A callback that takes no arguments.
 */
public interface EmptyAction {
    void invoke();
}
