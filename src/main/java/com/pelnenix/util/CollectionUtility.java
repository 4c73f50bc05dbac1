package com.pelnenix.util;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionUtility {

    /** Decides whether an item is kept by {@link #filter}. */
    public interface Predicate<T> {
        boolean apply(T item);
    }

    /**
     * @return the items the predicate keeps, in the collection's order
     */
    public static <T> Collection<T> filter(Collection<T> items, Predicate<? super T> predicate) {
        Collection<T> result = new ArrayList<T>();
        if (items == null) {
            return result;
        }
        for (T item : items) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
