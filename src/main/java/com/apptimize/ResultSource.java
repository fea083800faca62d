package com.apptimize;

/**
 * The record the walk is in, or null outside records.
 */
class ResultSource extends AbstractFilter<RecordContext, RecordContext> {
    ResultSource() {
        super(RecordContext.class, null);
    }

    @Override
    protected RecordContext evaluate(RecordContext record) {
        return record;
    }

    RecordContext get() {
        return getResult();
    }
}
