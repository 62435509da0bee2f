package fm;

/**
 * A long that may have no value.
 */
public class NullableLong {
    private boolean hasValue;
    private long value;

    public NullableLong() {
    }

    public NullableLong(long value) {
        this.value = value;
        this.hasValue = true;
    }

    public boolean getHasValue() {
        return hasValue;
    }

    /**
     * The value, or the default long when there is none.
     */
    public long getValue() {
        return value;
    }
}
