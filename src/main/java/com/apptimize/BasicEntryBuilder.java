/*
 * Builder base whose build step turns the settings gathered in this builder into a BasicEntry.
 */
package com.apptimize;

public abstract class BasicEntryBuilder<T extends BasicEntryBuilder<T>> extends RequestBuilder<T, BasicEntry>
{
    @Override
    public BasicEntry build()
    {
        return new BasicEntry(this);
    }
}
