/*
 * A list of fixed capacity backed by an Object array that never grows. add silently drops elements
 * once count reaches the capacity, get returns null outside 0 to count minus 1, and clear nulls
 * only the used slots. Every slot from count onward is therefore null.
 */
package ru.cylaren.GameEngine;

import java.util.Comparator;

public final class ObjectList {

    private final Object[] items;
    private int count;
    private boolean sorted;
    private ListHolder holder;
    private Comparator comparator;

    public ObjectList(int capacity) {
        this.items = new Object[capacity];
        this.count = 0;
        this.sorted = false;
        this.holder = new ListHolderImpl(this);
    }

    public ObjectList(Comparator comparator) {
        // This constructor fixes the capacity at 32.
        this.items = new Object[32];
        this.count = 0;
        this.comparator = comparator;
        this.sorted = false;
        this.holder = new ListHolderImpl(this);
    }

    public final Object get(int index) {
        return index < this.count && index >= 0 ? this.items[index] : null;
    }

    public final void clear() {
        for (int idx = 0; idx < this.count; ++idx) {
            this.items[idx] = null;
        }

        this.count = 0;
        this.sorted = false;
    }

    public final void add(Object element) {
        if (this.count < this.items.length) {
            this.items[this.count] = element;
            this.sorted = false;
            ++this.count;
        }
    }

    public final Object[] toArray() {
        // Returns the backing array itself, so its length is the capacity, not the size. Loops
        // over it must stop at size().
        return this.items;
    }
    
    public final int size() {
        return this.count;
    }

    public final int capacity() {
        return this.items.length;
    }
}
