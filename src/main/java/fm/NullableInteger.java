package fm;

/**
 * A int that may have no value.
 */
public class NullableInteger {
    private boolean hasValue;
    private int value;

    public NullableInteger() {
    }

    public NullableInteger(int value) {
        this.value = value;
        this.hasValue = true;
    }

    public boolean getHasValue() {
        return hasValue;
    }

    /**
     * The value, or the default int when there is none.
     */
    public int getValue() {
        return value;
    }
}
