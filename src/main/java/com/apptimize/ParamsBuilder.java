/*
 * Builder base with a name and a parameter map that builds a ParamsEntry.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public abstract class ParamsBuilder<T extends ParamsBuilder<T>> extends RequestBuilder<T, ParamsEntry>
{
    String name;
    Map<String, Object> params;

    public T withName(String name)
    {
        this.name = name;
        return self();
    }

    public T withParams(Map<String, Object> params)
    {
        // The map reference is stored as given, so later withParam calls write into the caller's
        // own map.
        this.params = params;
        return self();
    }

    // Adds one value to the parameters, for requests built from single values.
    T withParam(String key, Object value)
    {
        // A map is created only on first use; after that the existing map, including one set by
        // withParams, is written to directly, and a repeated key replaces the earlier value.
        if (params == null)
        {
            params = new HashMap<>();
        }
        params.put(key, value);
        return self();
    }

    @Override
    public ParamsEntry build()
    {
        return new ParamsEntry(this);
    }
}
