package fm;

/**
 * Holds a long that a method can set for its caller.
 */
public class LongHolder {
    private long value;

    public LongHolder(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
