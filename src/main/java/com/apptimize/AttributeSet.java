package com.apptimize;

/**
 * A set of result attributes; its container is an AttributeList when it holds named entries.
 */
class AttributeSet {
    private final Object container;

    AttributeSet(Object container) {
        this.container = container;
    }

    Object getContainer() {
        return container;
    }
}
