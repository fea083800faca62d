/*
 * Maps each LifecycleState and VisibleState ordinal to a small case number, so a switch can use
 * these fixed numbers whatever order the enum constants have.
 */
package com.apptimize;

// Case numbers of ActivityTracker's switches, indexed by ordinal.
final class StateSwitchMaps {
    static final int[] lifecycleStateMap = new int[LifecycleState.values().length];
    static final int[] visibleStateMap = new int[VisibleState.values().length];

    static {
        // States not set here keep 0, a number that none of the listed states uses.
        lifecycleStateMap[LifecycleState.ACTIVE.ordinal()] = 1;
        lifecycleStateMap[LifecycleState.SCHEDULED.ordinal()] = 2;
        lifecycleStateMap[LifecycleState.INITIAL.ordinal()] = 3;
        lifecycleStateMap[LifecycleState.DISPATCHED.ordinal()] = 4;
        visibleStateMap[VisibleState.STARTED.ordinal()] = 1;
        visibleStateMap[VisibleState.FOREGROUND.ordinal()] = 2;
        visibleStateMap[VisibleState.RESUMED.ordinal()] = 3;
    }

    private StateSwitchMaps() {
    }
}
