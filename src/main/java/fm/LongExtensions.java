package fm;

/**
 * Long helpers.
 */
public class LongExtensions {

    public static String toString(Long value) {
        return value.toString();
    }
}
