package com.apptimize;

/**
 * A pipeline filter that keeps one result about the item the walk is in: the hook's result while the
 * walk is in an item of type T, the initial value while it is in any other item.
 */
abstract class AbstractFilter<T, R> extends BaseVisitor {
    private final Class<T> type;
    private final R initial;
    private R result;

    AbstractFilter(Class<T> type, R initial) {
        this.type = type;
        this.initial = initial;
        this.result = initial;
    }

    protected abstract R evaluate(T item);

    R getResult() {
        return result;
    }

    private void enter(Object item) {
        result = type.isInstance(item) ? evaluate(type.cast(item)) : initial;
    }

    @Override
    public boolean onEventStart(Event event) {
        enter(event);
        return true;
    }

    @Override
    public boolean validateRecord(RecordContext record) {
        enter(record);
        return true;
    }
}
