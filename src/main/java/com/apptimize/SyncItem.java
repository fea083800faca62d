package com.apptimize;

import java.util.List;

/**
 * A synced config: its version, revision and experiments.
 */
interface SyncItem {
    int getVersion();

    int getRevision();

    List<ExperimentInfo> getExperiments();
}
