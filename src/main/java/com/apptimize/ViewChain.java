package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A visitor pipeline: every item goes first to the registered filters, in order, then to the target,
 * whose answer decides whether the walk goes on into the item.
 */
class ViewChain extends BaseVisitor {
    private final BaseVisitor target;
    private final List<BaseVisitor> filters = new ArrayList<BaseVisitor>();

    ViewChain(BaseVisitor target) {
        this.target = target;
    }

    ViewChain register(BaseVisitor filter) {
        filters.add(filter);
        return this;
    }

    @Override
    public boolean onEventStart(Event event) {
        for (BaseVisitor filter : filters) {
            filter.onEventStart(event);
        }
        return target.onEventStart(event);
    }

    @Override
    public boolean validateRecord(RecordContext record) {
        for (BaseVisitor filter : filters) {
            filter.validateRecord(record);
        }
        return target.validateRecord(record);
    }

    @Override
    public boolean visitUpdate(Update update) {
        for (BaseVisitor filter : filters) {
            filter.visitUpdate(update);
        }
        return target.visitUpdate(update);
    }

    @Override
    public boolean onElement(Element element) {
        for (BaseVisitor filter : filters) {
            filter.onElement(element);
        }
        return target.onElement(element);
    }
}
