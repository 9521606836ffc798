/*
 * Sorts a list in place with a top-down merge sort: the list is copied to an array, sorted there,
 * then written back element by element. The natural-order overload only wraps compareTo, so both
 * paths share mergeSort.
 */
package com.melmeza.cochat.friends.fragment;

import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Stable merge sort for lists. The app's comparators return 1 whenever a sort key is empty, which
 * breaks TimSort's contract checks (java.util.Collections.sort may throw); this sort never throws
 * on such comparators.
 */
public class MYcollections {

    public static <T extends Comparable<? super T>> void sort(List<T> list) {
        sort(list, new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                return lhs.compareTo(rhs);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> void sort(List<T> list, Comparator<? super T> c) {
        Object[] a = list.toArray();
        mergeSort(a, new Object[a.length], 0, a.length, (Comparator<Object>) c);
        // Writing back through set keeps the list's size and identity; the list must support set,
        // but not add or remove.
        ListIterator<T> i = list.listIterator();
        for (Object e : a) {
            i.next();
            i.set((T) e);
        }
    }

    /** Sorts a[low, high) using tmp as scratch space. */
    private static void mergeSort(Object[] a, Object[] tmp, int low, int high, Comparator<Object> c) {
        if (high - low < 2) {
            return;
        }
        // The unsigned shift halves the sum even when low + high overflows int.
        int mid = (low + high) >>> 1;
        mergeSort(a, tmp, low, mid, c);
        mergeSort(a, tmp, mid, high, c);
        // Halves already in order
        if (c.compare(a[mid - 1], a[mid]) <= 0) {
            return;
        }
        System.arraycopy(a, low, tmp, low, high - low);
        int p = low, q = mid;
        // Example: tmp holds [1,4 | 2,3]; the loop takes 1, 2, 3, 4, drawing from the right half
        // only when its head is strictly smaller.
        for (int i = low; i < high; i++) {
            // Ties take the left element, which keeps the sort stable
            if (q >= high || p < mid && c.compare(tmp[p], tmp[q]) <= 0) {
                a[i] = tmp[p++];
            } else {
                a[i] = tmp[q++];
            }
        }
    }
}
