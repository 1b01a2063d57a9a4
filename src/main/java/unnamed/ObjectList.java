/*
 * A growable array whose backing array and count are public fields, so callers loop over items up
 * to size.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Growable array whose items and size are read directly.
 */
public class ObjectList<T> {
    public T[] items;
    public int size = 0;

    @SuppressWarnings("unchecked")
    public ObjectList(Class<T> type) {
        // The backing array is created with the real element type and room for 16 items.
        items = (T[]) Array.newInstance(type, 16);
    }

    public void add(T item) {
        if (size == items.length) {
            // The array doubles when full: 16, 32, 64 and so on.
            items = Arrays.copyOf(items, size * 2);
        }
        items[size++] = item;
    }

    public void clear() {
        // Nulls the used slots so the list no longer keeps the old items reachable, but the
        // capacity stays the same.
        Arrays.fill(items, 0, size, null);
        size = 0;
    }
}
