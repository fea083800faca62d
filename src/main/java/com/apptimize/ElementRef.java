package com.apptimize;

import java.lang.ref.WeakReference;

// A weak key for a shown element; two refs to the same element are equal.
class ElementRef {
    private final WeakReference<Object> element;
    private final int hash;

    ElementRef(Object element) {
        this.element = new WeakReference<>(element);
        this.hash = System.identityHashCode(element);
    }

    Object get() {
        return element.get();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ElementRef && ((ElementRef) other).get() == get() && get() != null;
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
