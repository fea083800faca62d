/*
 * Concrete CountBuilder that returns itself so count setters can be chained.
 */
package com.apptimize;

class PrivateBuilder extends CountBuilder<PrivateBuilder>
{
    @Override
    protected PrivateBuilder self()
    {
        return this;
    }
}
