/*
 * Builder base whose build step turns the settings gathered in this builder into an ActionEntry.
 */
package com.apptimize;

public abstract class ActionBuilder<T extends ActionBuilder<T>> extends RequestBuilder<T, ActionEntry>
{
    @Override
    public ActionEntry build()
    {
        return new ActionEntry(this);
    }
}
