/*
 * Abstract base that keeps a fixed reference to one ObjectList.
 */
package ru.cylaren.GameEngine;

public abstract class ListHolder {
    final ObjectList list;

    public ListHolder(ObjectList list) {
        this.list = list;
    }
}
