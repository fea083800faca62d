/*
 * Turns typed attribute values into Events that carry Element lists. buildQualifiers maps each
 * kind of value source to its elements. buildEvent wraps those elements in an Event whose key is
 * built from the id. buildResult pairs that Event with the request's metadata in a Snapshot.
 * putResult and putNamedResult store results in maps supplied by the caller. filterAttributes
 * selects entries by name from an attribute list. Where a source gives a null value, the null is
 * passed up the chain and the entry is left out, not stored.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResultBuilder {
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] table = new String[2];
        int index = 0;
        String str = "";
        int state = -1;
        decode:
        while (true) {
            char[] chars = str.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 115;
                        break;
                    case 1:
                        key = 72;
                        break;
                    case 2:
                        key = 8;
                        break;
                    case 3:
                        key = 1;
                        break;
                    default:
                        key = 45;
                        break;
                }
                chars[pos] = (char) (((char) key) ^ chars[pos]);
            }
            str = new String(chars).intern();
            switch (state) {
                case 0:
                    table[index] = str;
                    break decode;
                default:
                    table[index] = str;
                    index = 1;
                    str = "";
                    state = 0;
                    break;
            }
        }
        strings = table;
    }

    /**
     * The map is unchanged when the source's value is null; an existing entry for the same id is
     * replaced.
     */
    public static void putResult(ResultRequest request, Map<Long, Snapshot> map) {
        long id = request.source.getId();
        Snapshot result = buildResult(request);
        if (result != null) {
            map.put(Long.valueOf(id), result);
        }
    }

    /**
     * Only the first element is used, and only when it is a PageEntry. Both maps are keyed by that
     * entry's key, not by the id, so a second result with the same key replaces both earlier
     * mappings.
     */
    public static void putNamedResult(ResultRequest request, Map<String, PageEntry> entries, Map<String, Long> ids) {
        long id = request.source.getId();
        Snapshot result = buildResult(request);
        if (result != null && !result.event.getElements().isEmpty()) {
            Element element = result.event.getElements().get(0);
            if (element instanceof PageEntry) {
                PageEntry pageEntry = (PageEntry) element;
                entries.put(pageEntry.getKey(), pageEntry);
                ids.put(pageEntry.getKey(), Long.valueOf(id));
            }
        }
    }

    /**
     * Returns null when the source holds a null value, and never a Snapshot without an Event.
     */
    public static Snapshot buildResult(ResultRequest resultRequest) {
        Event event = buildEvent(resultRequest.source, resultRequest.name);
        if (event == null) {
            return null;
        }
        return new Snapshot(event, resultRequest.metadata);
    }

    private static Event buildEvent(ResultValue valueSource, String name) {
        long id = valueSource.getId();
        // The key is a table prefix followed by the decimal id; for example, id 42 gives the
        // prefix followed by "42".
        String key = new StringBuilder(String.valueOf(strings[1])).append(String.valueOf(id)).toString();
        List<Element> elements = buildQualifiers(valueSource, name);
        // Every Event built here has origin ATTRIBUTE and match mode DEFAULT.
        return elements == null ? null : new Event(ValueOrigin.ATTRIBUTE, MatchMode.DEFAULT, id, null, name, key, elements, null);
    }

    /**
     * Boolean, string, integer and double sources each give a one-element immutable list. For the
     * last three a null value gives null instead of a list. A list source gives one Wrapper per
     * bundle across all its sections, which can be empty but is never null. Any other source type
     * raises IllegalArgumentException.
     */
    public static List<Element> buildQualifiers(ResultValue valueSource, String name) {
        String stringValue;
        int flag = ResultValue.flag;
        if (valueSource instanceof BooleanSource) {
            return Collections.singletonList(new BooleanElement(name, ((BooleanSource) valueSource).getValue(), false, ValueOrigin.ATTRIBUTE, MatchMode.DEFAULT));
        } else if (valueSource instanceof StringSource) {
            stringValue = ((StringSource) valueSource).getValue();
            return stringValue == null ? null : Collections.singletonList(new StringValue(name, stringValue, false, ValueOrigin.ATTRIBUTE, MatchMode.DEFAULT));
        } else if (valueSource instanceof IntegerSource) {
            Integer integerValue = ((IntegerSource) valueSource).getValue();
            return integerValue == null ? null : Collections.singletonList(new IntegerElement(name, integerValue, false, ValueOrigin.ATTRIBUTE, MatchMode.DEFAULT));
        } else if (valueSource instanceof DoubleSource) {
            Double doubleValue = ((DoubleSource) valueSource).getValue();
            return doubleValue == null ? null : Collections.singletonList(new DoubleElement(name, doubleValue, false, ValueOrigin.ATTRIBUTE, MatchMode.DEFAULT));
        } else if (valueSource instanceof ListSource) {
            // Bundles are added in section order and then bundle order; a section with no bundles
            // adds nothing.
            List arrayList = new ArrayList();
            for (SectionHolder sectionHolder : ((ListSource) valueSource).getSections()) {
                for (ExperimentBundle bundle : sectionHolder.section.bundles) {
                    arrayList.add(new Wrapper(bundle, ValueOrigin.ATTRIBUTE, MatchMode.DEFAULT));
                    if (flag != 0) {
                        break;
                    }
                }
                if (flag != 0) {
                    break;
                }
            }
            return arrayList;
        } else {
            throw new IllegalArgumentException(strings[0]);
        }
    }

    /**
     * Returns an empty map unless the container is an AttributeList. Otherwise it keeps the named
     * entries whose value is non-null and whose first element is a PageEntry, keyed by that
     * element's key, so a later entry with the same key replaces an earlier one. The result is
     * never null.
     */
    public static Map<String, PageEntry> filterAttributes(AttributeSet attributeSet, Set<String> set) {
        int flag = ResultValue.flag;
        Map<String, PageEntry> hashMap = new HashMap<>();
        if (attributeSet.getContainer() instanceof AttributeList) {
            for (AttributeEntry attributeEntry : ((AttributeList) attributeSet.getContainer()).getEntries()) {
                if (set.contains(attributeEntry.getName())) {
                    ResultValue valueSource = attributeEntry.getValue();
                    if (valueSource != null) {
                        List<Element> qualifiers = buildQualifiers(valueSource, attributeEntry.getName());
                        // A list source with no bundles gives an empty list, so element is null
                        // and the entry is skipped.
                        Element element = qualifiers == null || qualifiers.isEmpty() ? null : qualifiers.get(0);
                        if (element != null && (element instanceof PageEntry)) {
                            PageEntry pageEntry = (PageEntry) element;
                            hashMap.put(pageEntry.getKey(), pageEntry);
                        }
                    }
                }
                if (flag != 0) {
                    break;
                }
            }
        }
        return hashMap;
    }
}
