/*
 * Builder base that holds a list of path segments and builds an ItemsEntry from it.
 */
package com.apptimize;

import java.util.List;

public abstract class ItemsBuilder<T extends ItemsBuilder<T>> extends RequestBuilder<T, ItemsEntry>
{
    private List<PathSegment> items;

    public T withItems(List<PathSegment> items)
    {
        // The list reference is stored as given; no copy is made here.
        this.items = items;
        return self();
    }

    @Override
    public ItemsEntry build()
    {
        return new ItemsEntry(this);
    }

    /**
     * Takes a raw builder and returns the stored items, or null if withItems was never called.
     */
    static List getItems(ItemsBuilder builder)
    {
        return builder.items;
    }
}
