/*
 * Builder base that carries a duration and builds a TimedEntry from it.
 */
package com.apptimize;

public abstract class TimedBuilder<T extends TimedBuilder<T>> extends RequestBuilder<T, TimedEntry>
{
    /**
     * Stays 0 unless withDuration is called; no unit or range is enforced here.
     */
    long duration;

    public T withDuration(long duration)
    {
        this.duration = duration;
        return self();
    }

    @Override
    public TimedEntry build()
    {
        return new TimedEntry(this);
    }
}
