/*
 * Static wrappers over ArrayList calls. addRange appends items in array order, while insert and
 * removeAt shift later elements. getItem returns the same list rather than a copy, so changes
 * through it reach the caller's list.
 */
package fm;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * List helpers.
 */
public class ArrayListExtensions {

    public static <T> void addRange(ArrayList<T> list, T[] items) {
        list.addAll(Arrays.asList(items));
    }

    public static <T> int getCount(ArrayList<T> list) {
        return list.size();
    }

    /**
     * The list itself, for indexing with get and set.
     */
    public static <T> ArrayList<T> getItem(ArrayList<T> list) {
        return list;
    }

    public static <T> void insert(ArrayList<T> list, int index, T item) {
        list.add(index, item);
    }

    public static <T> void removeAt(ArrayList<T> list, int index) {
        list.remove(index);
    }
}
