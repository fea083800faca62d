package com.apptimize;

/** Records a jump of the wall clock: the entry's duration is end minus start. */
class TimestampsBuilder extends TimedBuilder<TimestampsBuilder> {
    private long startTimestamp;

    static TimestampsBuilder create() {
        TimestampsBuilder request = new TimestampsBuilder();
        request.type = 8;
        return request;
    }

    TimestampsBuilder setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
        return this;
    }

    TimestampsBuilder setEndTimestamp(long endTimestamp) {
        return withDuration(endTimestamp - startTimestamp);
    }

    @Override
    protected TimestampsBuilder self() {
        return this;
    }
}
