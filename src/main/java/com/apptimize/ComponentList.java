/*
 * List of path segments, linked to the view tracker that created it, that starts out holding the
 * root segment given at construction.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<PathSegment> {

    final ViewTracker owner;

    final PathSegment rootComponent;

    ComponentList(ViewTracker owner, PathSegment rootComponent) {
        this.owner = owner;
        this.rootComponent = rootComponent;

        this.add(rootComponent);
    }
}
