package fm;

/**
 * Casting helpers.
 */
public class Global {

    /**
     * The value as the type, or null when it is not one.
     */
    public static <T> T tryCast(Object value, Class<T> type) {
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
