package beldetia.common.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable list of ints. Note the argument order: {@code set(index, v)} and
 * {@code add(index, v)}, but {@code setElementAt(v, index)} and {@code insertElementAt(v, index)}.
 */
public class IntVector implements Serializable {
    private static final long serialVersionUID = 1L;

    private int[] data;
    private int size;

    public IntVector() {
        this(10);
    }

    /** An empty vector with the given capacity. */
    public IntVector(int capacity) {
        // A capacity of 0 is allowed, because ensure grows to at least the needed size. A negative
        // capacity throws.
        data = new int[capacity];
    }

    /** A vector holding a copy of the values. */
    public IntVector(int[] values) {
        data = values.clone();
        size = values.length;
    }

    private void ensure(int n) {
        if (n > data.length) {
            // Doubling alone would leave a zero-length array at 0, so the new length is at least
            // n.
            data = Arrays.copyOf(data, Math.max(n, data.length * 2));
        }
    }

    private void check(int i) {
        if (i < 0 || i >= size) {
            throw new ArrayIndexOutOfBoundsException(i + " >= " + size);
        }
    }

    public int size() {
        return size;
    }

    public int get(int i) {
        check(i);
        return data[i];
    }

    public int elementAt(int i) {
        return get(i);
    }

    public int lastElement() {
        // On an empty vector this calls check(-1), which throws.
        return get(size - 1);
    }

    public int indexOf(int v) {
        for (int i = 0; i < size; i++) {
            if (data[i] == v) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(int v) {
        return indexOf(v) >= 0;
    }

    public int[] toArray() {
        // Returns a copy, so later changes to the vector do not show in the array.
        return Arrays.copyOf(data, size);
    }

    public void add(int v) {
        ensure(size + 1);
        data[size++] = v;
    }

    public void addElement(int v) {
        add(v);
    }

    /** Inserts v at index; index == size() appends. */
    public void add(int index, int v) {
        if (index < 0 || index > size) {
            throw new ArrayIndexOutOfBoundsException(index + " > " + size);
        }
        ensure(size + 1);
        // Shifts the tail right by one. When index == size, nothing is copied.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = v;
        size++;
    }

    public void insertElementAt(int v, int index) {
        add(index, v);
    }

    public void addAll(IntVector other) {
        ensure(size + other.size);
        System.arraycopy(other.data, 0, data, size, other.size);
        size += other.size;
    }

    public void set(int index, int v) {
        check(index);
        data[index] = v;
    }

    public void setElementAt(int v, int index) {
        set(index, v);
    }

    /** Removes the element at index. */
    public void remove(int index) {
        check(index);
        // Shifts the tail left. The old last value remains in data beyond size.
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
    }

    public void removeElementAt(int index) {
        remove(index);
    }

    public void clear() {
        // Keeps the capacity and the old values, which is why setSize zero-fills.
        size = 0;
    }

    public void removeAllElements() {
        clear();
    }

    /** Grows with zeros or truncates to n elements. */
    public void setSize(int n) {
        ensure(n);
        if (n > size) {
            // Slots past size may still hold values left by remove, clear or truncation, so
            // growing must clear them.
            Arrays.fill(data, size, n, 0);
        }
        size = n;
    }
}
