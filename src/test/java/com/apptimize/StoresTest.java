package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    @Test
    public void attributesAndRecordsSurviveRestart() throws Exception {
        TestSdk.start();
        Apptimize.core.setAttribute("plan", "gold");
        Apptimize.core.trackEventWithType("bought", EventSource.CUSTOM, new HashMap<String, Object>());
        TestSdk.drain();
        // Each record carries the attributes of its time.
        JSONObject record = Apptimize.core.getExperimentManager().eventLog.loadPending().get(0);
        assertEquals("gold", record.getJSONObject("headers").getString("user.plan"));

        TestSdk.start();
        assertEquals(Collections.singletonMap("plan", "gold"), Apptimize.core.getAttributesOf(PropertyKey.USER));
        List<Map<String, Object>> records = Apptimize.core.getExperimentManager().getCustomData();
        assertEquals(1, records.size());
        assertEquals("bought", records.get(0).get("name"));

        Apptimize.core.removeAttributes(PropertyKey.USER);
        TestSdk.start();
        assertTrue(Apptimize.core.getAttributesOf(PropertyKey.USER).isEmpty());
    }
}
