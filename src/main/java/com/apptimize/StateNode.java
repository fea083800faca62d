package com.apptimize;

import java.util.List;

// A point of the tracked view tree: the changes that apply there and its path from the screen.
interface StateNode {
    TreeState getTreeState();

    // A new list on every call: callers append to it.
    List<PathSegment> getPath();
}
