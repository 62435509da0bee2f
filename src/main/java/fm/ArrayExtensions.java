/*
 * Static wrappers that return an array's length, with overloads for object, byte, int, long and
 * boolean arrays. A null array throws NullPointerException.
 */
package fm;

/**
 * Array length helpers.
 */
public class ArrayExtensions {

    public static <T> int getLength(T[] array) {
        return array.length;
    }

    public static int getLength(byte[] array) {
        return array.length;
    }

    public static int getLength(int[] array) {
        return array.length;
    }

    public static int getLength(long[] array) {
        return array.length;
    }

    public static int getLength(boolean[] array) {
        return array.length;
    }
}
