package com.apptimize;

import java.util.HashMap;

/**
 * A map holding the one attribute that ExperimentManager.setTypedAttribute sets.
 */
class SingleAttributeMap extends HashMap<String, Object> {
    SingleAttributeMap(ExperimentManager owner, String key, Object value) {
        put(key, value);
    }
}
