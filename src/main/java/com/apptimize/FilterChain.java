package com.apptimize;

/**
 * Hands every item to two visitors, the first one first; the walk goes on into the item only if both agree.
 */
class FilterChain extends BaseVisitor {
    private final BaseVisitor first;
    private final BaseVisitor second;

    FilterChain(BaseVisitor first, BaseVisitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean onEventStart(Event event) {
        return first.onEventStart(event) & second.onEventStart(event);
    }

    @Override
    public boolean validateRecord(RecordContext record) {
        return first.validateRecord(record) & second.validateRecord(record);
    }

    @Override
    public boolean visitUpdate(Update update) {
        return first.visitUpdate(update) & second.visitUpdate(update);
    }

    @Override
    public boolean onElement(Element element) {
        return first.onElement(element) & second.onElement(element);
    }
}
