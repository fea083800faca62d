package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

// Report parameters: a replicated call gave this process another state checksum than its origin.
class MismatchReport extends HashMap<String, Object> {
    final MessengerHub hub;

    MismatchReport(MessengerHub hub, String key, String method, Object[] args, long remoteChecksum, long localChecksum) {
        this.hub = hub;
        put("key", key);
        put("method", method);
        put("args", Arrays.toString(args));
        put("remote", remoteChecksum);
        put("local", localChecksum);
    }
}
