/*
 * Parses a server config JSON object into lists of experiments, rules, events, records, updates
 * and conditions, keeping the raw object with its version and revision. fromJson builds each list
 * from an optional array, and the private constructor derives the set of event ids. accept then
 * walks a BaseVisitor over the events, then the records, then the updates, and each start hook
 * decides whether that item's elements are visited. The getters return the stored lists and set
 * directly.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A config from the server: its experiments, conditions and rules, and the items the visitors walk.
 */
class ConfigEvent implements SyncItem {
    private final JSONObject raw;
    private final int version;
    private final int revision;
    private final List<ExperimentInfo> experiments;
    private final Set<Long> ids;
    private final List<Condition> conditions;
    private final List<RuleEntry> rules;
    private final List<Event> events;
    private final List<RecordContext> records;
    private final List<Update> updates;

    private ConfigEvent(JSONObject raw, List<ExperimentInfo> experiments, List<Condition> conditions,
                        List<RuleEntry> rules, List<Event> events, List<RecordContext> records,
                        List<Update> updates) {
        this.raw = raw;
        // optInt gives 0 when the key is absent or not numeric, so a config without "version" or
        // "revision" reads as 0.
        this.version = raw.optInt("version");
        this.revision = raw.optInt("revision");
        // Only the experiment list and the id set are wrapped as unmodifiable; the other lists are
        // kept as built.
        this.experiments = Collections.unmodifiableList(experiments);
        // A LinkedHashSet keeps the events' order and collapses repeated ids; for example, ids 5,
        // 7, 5 give {5, 7}.
        Set<Long> eventIds = new LinkedHashSet<Long>();
        for (Event event : events) {
            eventIds.add(event.getId());
        }
        this.ids = Collections.unmodifiableSet(eventIds);
        this.conditions = conditions;
        this.rules = rules;
        this.events = events;
        this.records = records;
        this.updates = updates;
    }

    /**
     * Each array is optional and a missing one leaves its list empty, but an element that is not
     * an object makes getJSONObject throw, which ends the whole parse.
     */
    static ConfigEvent fromJson(JSONObject json, ConfigProvider config) throws JSONException {
        List<ExperimentInfo> experiments = new ArrayList<ExperimentInfo>();
        List<RuleEntry> rules = new ArrayList<RuleEntry>();
        List<Event> events = new ArrayList<Event>();
        List<RecordContext> records = new ArrayList<RecordContext>();
        List<Update> updates = new ArrayList<Update>();
        JSONArray array = json.optJSONArray("experiments");
        // Because the null check sits in the loop condition, an absent array means zero iterations
        // rather than an exception.
        for (int i = 0; array != null && i < array.length(); i++) {
            experiments.add(ExperimentInfo.fromJson(array.getJSONObject(i)));
        }
        array = json.optJSONArray("rules");
        for (int i = 0; array != null && i < array.length(); i++) {
            rules.add(RuleEntry.fromJson(array.getJSONObject(i), config));
        }
        array = json.optJSONArray("events");
        for (int i = 0; array != null && i < array.length(); i++) {
            events.add(Event.fromJson(array.getJSONObject(i), config));
        }
        array = json.optJSONArray("records");
        for (int i = 0; array != null && i < array.length(); i++) {
            records.add(RecordContext.fromJson(array.getJSONObject(i), config));
        }
        array = json.optJSONArray("updates");
        for (int i = 0; array != null && i < array.length(); i++) {
            updates.add(Update.fromJson(array.getJSONObject(i)));
        }
        return new ConfigEvent(json, experiments, conditionsFromJson(json.optJSONArray("conditions"), config),
                rules, events, records, updates);
    }

    /** Conditions of a JSON array; an absent array gives an empty list. */
    static List<Condition> conditionsFromJson(JSONArray array, ConfigProvider config) throws JSONException {
        return array == null ? new ArrayList<Condition>() : Condition.listFromJson(array, config);
    }

    /** Walks the events, then the records (each with its elements), then the updates. */
    void accept(BaseVisitor visitor) {
        for (Event event : events) {
            // When onEventStart returns false, that event's elements are skipped and the walk goes
            // on to the next event; the return value of onElement is ignored.
            if (visitor.onEventStart(event)) {
                for (Element element : event.getElements()) {
                    visitor.onElement(element);
                }
            }
        }
        for (RecordContext record : records) {
            // Records follow the same rule as events: validateRecord returning false skips only
            // that record's elements.
            if (visitor.validateRecord(record)) {
                for (Element element : record.getElements()) {
                    visitor.onElement(element);
                }
            }
        }
        for (Update update : updates) {
            // The result of visitUpdate is not used, since updates have no elements to walk.
            visitor.visitUpdate(update);
        }
    }

    JSONObject getRaw() {
        return raw;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public List<ExperimentInfo> getExperiments() {
        return experiments;
    }

    /**
     * Linear search in list order: the first experiment with a matching id wins, and an unknown id
     * gives null.
     */
    ExperimentInfo getExperiment(long experimentId) {
        for (ExperimentInfo experiment : experiments) {
            if (experiment.getId() == experimentId) {
                return experiment;
            }
        }
        return null;
    }

    /** @return the ids of the events the visitors walk */
    Set<Long> getIds() {
        return ids;
    }

    List<Condition> getConditions() {
        return conditions;
    }

    List<RuleEntry> getRules() {
        return rules;
    }
}
