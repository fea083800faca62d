package com.apptimize;

public abstract class CountBuilder<T extends CountBuilder<T>> extends RequestBuilder<T, CountEntry>
{
    private int count;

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

    static int _access$2600(CountBuilder builder)
    {
        return builder.count;
    }
}
