package com.apptimize;

import java.util.ArrayList;

class ComponentList2 extends ArrayList<PathSegment> {
    final ViewTracker tracker;
    final PathSegment rootComponent;

    //list of path segments that begins at the root component
    ComponentList2(final ViewTracker _tracker, final PathSegment _rootComponent) {
        super();
        tracker = _tracker;
        rootComponent = _rootComponent;
        add(rootComponent);
    }
}
