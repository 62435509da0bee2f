package fm;

/**
 * A boolean that may have no value.
 */
public class NullableBoolean {
    private boolean hasValue;
    private boolean value;

    public NullableBoolean() {
    }

    public NullableBoolean(boolean value) {
        this.value = value;
        this.hasValue = true;
    }

    public boolean getHasValue() {
        return hasValue;
    }

    /**
     * The value, or the default boolean when there is none.
     */
    public boolean getValue() {
        return value;
    }
}
