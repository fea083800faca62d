/*
 * Public concrete ActionBuilder that returns itself so calls can be chained.
 */
package com.apptimize;

public class SelfBuilder extends ActionBuilder<SelfBuilder>
{
    @Override
    public SelfBuilder self()
    {
        return this;
    }
}
