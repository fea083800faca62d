package com.apptimize;

import java.util.HashMap;

// Resource names that are reported under another name (ResourceNameMapper); none are known here.
class NameOverrideMap extends HashMap<String, String> {
}
