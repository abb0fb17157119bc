package beldetia.util;

import java.util.Arrays;

/**
 * Helpers for plain arrays.
 */
public final class ArrayTools
{

/**
 * Sorts the array in place, largest value first.
 */
public static void sortDescending(int[] a)
{
    Arrays.sort(a);
    // Reversing the ascending sort swaps pairs from both ends; an odd middle element stays.
    for (int i = 0, j = a.length - 1; i < j; i++, j--)
    {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }
}

}
