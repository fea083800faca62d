package com.apptimize;

import java.util.List;

/**
 * An immutable queue of listeners: the first one and the queue of the rest (null when empty).
 */
class ListenerQueue<T> {
    private final T first;
    private final ListenerQueue<T> rest;

    private ListenerQueue(T first, ListenerQueue<T> rest) {
        this.first = first;
        this.rest = rest;
    }

    /** @return the queue of the list's elements, or null for an empty list */
    static <T> ListenerQueue<T> of(List<T> list) {
        ListenerQueue<T> queue = null;
        for (int i = list.size() - 1; i >= 0; i--) {
            queue = new ListenerQueue<T>(list.get(i), queue);
        }
        return queue;
    }

    T getFirst() {
        return first;
    }

    ListenerQueue<T> getRest() {
        return rest;
    }
}
