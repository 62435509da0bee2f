/*
 * Returns the boxed byte's decimal text; a null value throws NullPointerException.
 */
package fm;

/**
 * Byte helpers.
 */
public class ByteExtensions {

    public static String toString(Byte value) {
        return value.toString();
    }
}
