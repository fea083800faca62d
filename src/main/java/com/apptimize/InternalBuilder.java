/*
 * Concrete BasicEntryBuilder that returns itself so setter calls can be chained.
 */
package com.apptimize;

class InternalBuilder extends BasicEntryBuilder<InternalBuilder>
{
    @Override
    protected InternalBuilder self()
    {
        return this;
    }
}
