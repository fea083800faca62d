package com.apptimize;

class InternalBuilder extends FluentBuilder<InternalBuilder>
{
    @Override
    protected InternalBuilder self()
    {
        return this;
    }
}
