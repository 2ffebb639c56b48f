/*
 * Keeps a reference to the list and returns an iterator that starts a ListIterator at the end and
 * steps with previous, so a for-each visits the last element first. remove deletes from the
 * underlying list.
 */
package user;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Iterates a list backwards in a for-each loop.
 */
public class Reversed<T> implements Iterable<T> {
    private final List<T> original;

    private Reversed(List<T> original) {
        this.original = original;
    }

    public static <T> Reversed<T> reversed(List<T> original) {
        return new Reversed<T>(original);
    }

    public Iterator<T> iterator() {
        final ListIterator<T> i = original.listIterator(original.size());
        return new Iterator<T>() {
            public boolean hasNext() { return i.hasPrevious(); }
            public T next() { return i.previous(); }
            public void remove() { i.remove(); }
        };
    }
}
