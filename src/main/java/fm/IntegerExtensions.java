package fm;

/**
 * Integer helpers.
 */
public class IntegerExtensions {

    public static String toString(Integer value) {
        return value.toString();
    }
}
