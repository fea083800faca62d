package com.apptimize;

import java.util.Map;
import java.util.Set;

/** Gives state sync the newest tags, which replace the tags of the environment being targeted. */
interface VersionProvider {
    Map<String, Set<String>> getVersionInfo();
}
