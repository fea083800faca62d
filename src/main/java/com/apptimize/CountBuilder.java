/*
 * Builder base that carries an integer count and builds a CountEntry from it.
 */
package com.apptimize;

public abstract class CountBuilder<T extends CountBuilder<T>> extends RequestBuilder<T, CountEntry>
{
    /**
     * Stays 0 unless withCount is called.
     */
    int count;

    public T withCount(int count)
    {
        this.count = count;
        return self();
    }

    @Override
    public CountEntry build()
    {
        return new CountEntry(this);
    }
}
