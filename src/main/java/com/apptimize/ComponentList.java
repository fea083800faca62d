package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<PathSegment> {

    /* self */
    final ViewTracker owner;

    /* fields */
    final PathSegment rootComponent;

    /* constructors */
    ComponentList(ViewTracker owner, PathSegment rootComponent) {
        super();
        this.owner = owner;
        this.rootComponent = rootComponent;

        this.add(rootComponent);
    }
}
