package fm;

/**
 * Holds an integer that a method can set for its caller.
 */
public class IntegerHolder {
    private int value;

    public IntegerHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
