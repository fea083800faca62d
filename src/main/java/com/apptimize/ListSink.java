package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the events a pipeline walk found active, in the order met.
 */
class ListSink extends BaseVisitor {
    AssignmentPipeline pipeline;
    private final List<Long> ids = new ArrayList<Long>();

    void add(long id) {
        ids.add(id);
    }

    boolean contains(long id) {
        return ids.contains(id);
    }
}
