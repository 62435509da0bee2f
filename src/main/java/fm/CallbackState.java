package fm;

/**
 * A callback together with the state to hand it when it runs.
 */
public class CallbackState {
    private SingleAction<Object> callback;
    private Object state;

    public CallbackState(SingleAction<Object> callback, Object state) {
        this.callback = callback;
        this.state = state;
    }

    /**
     * Invokes the callback with the state.
     */
    public void execute() {
        // The state is held by reference, so the callback sees any change made to it before
        // execute.
        callback.invoke(state);
    }
}
