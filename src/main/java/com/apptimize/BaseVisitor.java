package com.apptimize;

/**
 * A visitor of the items a config walk meets (ConfigEvent.accept). Each hook returns whether to go on
 * into the item's elements; by default every item is visited.
 */
abstract class BaseVisitor {
    public boolean onEventStart(Event event) {
        return true;
    }

    public boolean validateRecord(RecordContext record) {
        return true;
    }

    public boolean visitUpdate(Update update) {
        return true;
    }

    public boolean onElement(Element element) {
        return true;
    }
}
