package com.apptimize;

public abstract class ActionBuilder<T extends ActionBuilder<T>> extends BaseBuilder<T, ActionEntry>
{
    @Override
    public ActionEntry build()
    {
        return new ActionEntry(this);
    }
}
