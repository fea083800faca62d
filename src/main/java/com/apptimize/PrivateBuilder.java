package com.apptimize;

class PrivateBuilder extends ChainedBuilder<PrivateBuilder>
{
    @Override
    protected PrivateBuilder self()
    {
        return this;
    }
}
