/*
 * Sorts an ArrayList in place with recursive quicksort. Order comes from a caller-supplied
 * comparer that returns CompareResult, and the middle element of each range is used as the pivot.
 */
package fm.icelink;

import fm.ArrayListExtensions;
import fm.DoubleFunction;

import java.util.ArrayList;

/// <summary>
/// Provides static array sort methods.
/// </summary>
public class Sort
{
    /**
     * Lomuto partition of the range left to right inclusive. For example, with [3,1,2] and pivot
     * index 1, the 1 is swapped to the end, giving [3,2,1]. Neither 3 nor 2 compares Negative, so
     * storeIndex stays 0 and the final swap yields [1,2,3], returning 0.
     */
    private static <T> int partition(ArrayList<T> array, int left, int right, int pivotIndex, DoubleFunction<T, T, CompareResult> comparer)
    {
        T pivotValue = ArrayListExtensions.getItem(array).get(pivotIndex);
        swap(array, pivotIndex, right);
        int storeIndex = left;
        for (int i = left; i < right; i++)
        {
            CompareResult comparison = comparer.invoke(ArrayListExtensions.getItem(array).get(i), pivotValue);
            // Only strictly smaller items move left. Items equal to the pivot stay on the right
            // side.
            if (comparison == CompareResult.Negative)
            {
                swap(array, i, storeIndex);
                storeIndex++;
            }
        }
        swap(array, storeIndex, right);
        return storeIndex;
    }

    /// <summary>
    /// Quick sorts an array. 
    /// </summary>
    /// <param name="array">The array to sort.</param>
    /// <param name="comparer">The comparer to use.</param>
    public static <T> void quickSort(ArrayList<T> array, DoubleFunction<T, T, CompareResult> comparer)
    {
        // For an empty list right is -1, and for a single item it is 0. In both cases left < right
        // fails and the list is left unchanged.
        quickSort(array, 0, ArrayListExtensions.getCount(array) - 1, comparer);
    }

    private static <T> void quickSort(ArrayList<T> array, int left, int right, DoubleFunction<T, T, CompareResult> comparer)
    {
        if (left < right)
        {
            // The midpoint written as left plus half the span avoids int overflow when left +
            // right would be too large.
            int pivotIndex = left + (right - left) / 2;
            int pivotNewIndex = partition(array, left, right, pivotIndex, comparer);
            // The pivot is already in its final slot, so it is excluded from both recursive calls.
            quickSort(array, left, pivotNewIndex - 1, comparer);
            quickSort(array, pivotNewIndex + 1, right, comparer);
        }
    }

    private static <T> void swap(ArrayList<T> array, int pos1, int pos2)
    {
        T temp = ArrayListExtensions.getItem(array).get(pos1);
        ArrayListExtensions.getItem(array).set(pos1, ArrayListExtensions.getItem(array).get(pos2));
        ArrayListExtensions.getItem(array).set(pos2, temp);
    }
}
