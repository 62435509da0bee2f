package fm;

/**
 * Holds a boolean that a method can set for its caller.
 */
public class BooleanHolder {
    /**
     * Has no default; it starts as the value passed to the constructor.
     */
    private boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
