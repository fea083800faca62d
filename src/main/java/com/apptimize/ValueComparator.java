/*
 * Equality helpers that treat two numbers as equal when their double values differ by less than
 * tolerance, so Integer 1 and Double 1.00005 compare equal. valuesEqual recurses into maps and
 * lists, mapsEqual compares one level of a String-keyed map, and equalsNullSafe is plain equals
 * that also handles null.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueComparator {
    /**
     * An absolute difference, not a relative one, so it is very loose for tiny values and very
     * strict for huge ones.
     */
    private static double tolerance = 1.0E-4d;

    /**
     * Compares the union of keys, so a key missing on one side and a key mapped to null on the
     * other count as equal, since get returns null for both. Lists must match in size and then
     * element by element. Mixed types, such as a Map against a List, fall through to equals.
     */
    public static boolean valuesEqual(Object obj, Object obj2) {
        int flag = SdkState.flag;
        if (obj == obj2) {
            return true;
        }
        if (!(obj == null || obj2 == null)) {
            if ((obj instanceof Number) && (obj2 instanceof Number)) {
                return numbersEqual((Number) obj, (Number) obj2);
            }
            if ((obj instanceof Map) && (obj2 instanceof Map)) {
                Map map = (Map) obj;
                Map map2 = (Map) obj2;
                Set hashSet = new HashSet();
                hashSet.addAll(map.keySet());
                hashSet.addAll(map2.keySet());
                for (Object key : hashSet) {
                    if (!valuesEqual(map.get(key), map2.get(key))) {
                        return false;
                    }
                    if (flag != 0) {
                        break;
                    }
                }
                return true;
            }
            if ((obj instanceof List) && (obj2 instanceof List)) {
                if (((List) obj).size() != ((List) obj2).size()) {
                    return false;
                }
                for (int index = 0; index < ((List) obj).size(); index++) {
                    if (!valuesEqual(((List) obj).get(index), ((List) obj2).get(index))) {
                        return false;
                    }
                    if (flag != 0) {
                        break;
                    }
                }
                return true;
            }
            return obj.equals(obj2);
        }
        return false;
    }

    public static boolean equalsNullSafe(Object obj, Object obj2) {
        return obj == obj2 ? true : obj != null && obj.equals(obj2);
    }

    /**
     * Key sets must match exactly. Values are compared one level deep only: nested maps or lists
     * use their own equals without the number tolerance, and a Number against a non-Number falls
     * to equals.
     */
    public static boolean mapsEqual(Map<String, Object> map, Map<String, Object> map2) {
        int flag = SdkState.flag;
        if (!map.keySet().equals(map2.keySet())) {
            return false;
        }
        for (String key : map.keySet()) {
            Object obj = map.get(key);
            Object obj2 = map2.get(key);
            // Two nulls match; a null against a non-null does not.
            if (obj == null || obj2 == null) {
                if (obj != obj2) {
                    return false;
                }
                continue;
            } else if ((obj instanceof Number) && (obj2 instanceof Number)) {
                if (!numbersEqual((Number) obj, (Number) obj2)) {
                    return false;
                }
            } else if (!obj.equals(obj2)) {
                return false;
            }
            if (flag != 0) {
                return true;
            }
        }
        return true;
    }

    /**
     * Example: 0.3 and 0.30001 differ by 0.00001 and are equal; 1 and 1.001 are not. NaN never
     * equals anything here, and longs past 2^53 lose precision when converted to double.
     */
    public static boolean numbersEqual(Number number, Number number2) {
        return Math.abs(number.doubleValue() - number2.doubleValue()) < tolerance;
    }
}
