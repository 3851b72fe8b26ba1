/*
 * Concrete holder that stores the same list both in the base and here.
 */
package ru.cylaren.GameEngine;

public final class ListHolderImpl extends ListHolder {
    final ObjectList boundList;

    public ListHolderImpl(ObjectList list) {
        super(list);
        this.boundList = list;
    }
}
