/*
 * Parses a JSON rule into a condition whose operator fixes a value type, then evaluates it against
 * an Environment to true, false or null, where null means the result cannot be decided. fromJson
 * picks at most one value source from the JSON keys and maps the operator to a ValueType through
 * the static operatorTypes table. It then reads the operand in the shape that type needs,
 * recursing for compound children. evaluate dispatches on that type: scalar comparisons coerce
 * numbers and strings and may compare versions, list and set types test membership and overlap,
 * compound types combine child results in three-valued logic, and lookup types query the
 * environment's string provider. toJson and serializeFor write conditions back out, static helpers
 * build attribute URLs by filling placeholders, and every text constant comes from the strings
 * table, while checked exceptions leave through sneakyThrow undeclared.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Condition model class.
 * 
 */
public class Condition {
    /**
     * Text table built once at class load by running decode on each of its 90 entries; code below
     * reads it by index for JSON keys, log text, regex patterns and encoding names, so reordering
     * entries changes the meaning of every strings[n] use.
     */
    static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Tag passed to every Logger call in this class.
     */
    final static String logTag = Condition.class.getSimpleName();

    /**
     * Fixed map from operator to the ValueType that decides both how fromJson reads the operand
     * and which branch evaluate takes; an operator missing here gets UNKNOWN from typeOf, and
     * evaluate then returns null.
     */
    private final static Map<Operator, ValueType> operatorTypes = new HashMap<Operator, ValueType>();

    static {
        operatorTypes.put(Operator.EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SCALAR);

        operatorTypes.put(Operator.MATCHES, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_MATCHES, ValueType.SCALAR);

        operatorTypes.put(Operator.GREATER_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SCALAR);

        operatorTypes.put(Operator.IS_TRUE, ValueType.SCALAR);

        // ANY_MATCHES is the only MAP operator; fromJson and evaluateObjectList both also check
        // for it explicitly.
        operatorTypes.put(Operator.ANY_MATCHES, ValueType.MAP);

        // IN and NOT_IN share one membership test; NOT_IN only negates its non-null result.
        operatorTypes.put(Operator.IN, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN, ValueType.LIST);

        // INTERSECTS is the only SET operator and the only one whose operand is read as a set of
        // strings.
        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);

        // Compound operands are lists of child conditions; IS_DEFINED and IS_UNDEFINED also take
        // one child and test whether it evaluates to a non-null result.
        operatorTypes.put(Operator.AND, ValueType.COMPOUND);
        operatorTypes.put(Operator.OR, ValueType.COMPOUND);
        operatorTypes.put(Operator.NOT, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_UNDEFINED, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_DEFINED, ValueType.COMPOUND);

        // Lookup operators do not use the source; their string operand is a key in the
        // environment's string lookup, or for IS_OPERATOR and IS_NOT_OPERATOR an operator name.
        operatorTypes.put(Operator.IS_NULL, ValueType.LOOKUP);
        operatorTypes.put(Operator.IS_NOT_NULL, ValueType.LOOKUP);
        operatorTypes.put(Operator.EXISTS, ValueType.LOOKUP);
        operatorTypes.put(Operator.NOT_EXISTS, ValueType.LOOKUP);
        operatorTypes.put(Operator.IS_OPERATOR, ValueType.LOOKUP);
        operatorTypes.put(Operator.IS_NOT_OPERATOR, ValueType.LOOKUP);
    }

    /**
     * compareVersions parses each match of this pattern with Integer.parseInt, so a match that is
     * not a valid int makes that call throw NumberFormatException, which compareStrings catches
     * and turns into null.
     */
    private final static Pattern numberPattern = Pattern.compile(decode(""));

    /**
     * Derived from the operator at parse time and fixed afterwards; every evaluate and toJson
     * branch is selected by it.
     */
    private ValueType type;
    /**
     * Null when the JSON named no source; scalar, list, set and map evaluation then logs a warning
     * and returns null.
     */
    private ValueSource source;
    private Operator operator;
    /**
     * Shape depends on type: COMPOUND holds a read-only list of children with null slots for
     * children that failed to parse, LIST a read-only list of String, Number or null, SET a
     * read-only set of strings, MAP a read-only map, and SCALAR or LOOKUP a String, a Number or
     * null.
     */
    private Object value;
    /**
     * Provider handed to fromJson; children of a compound condition are parsed with the same one.
     */
    private ConfigProvider context;

    private Condition(ValueType type, ValueSource source, Operator operator,
            Object value, ConfigProvider config) {
        this.type = type;
        this.source = source;
        this.operator = operator;
        this.value = value;
        this.context = config;
    }

    /**
     * Each present source key overwrites source, but the count check further down throws once two
     * or more are present, so a valid condition has zero or one source. Any Throwable, including
     * JSONException, leaves through sneakyThrow, so callers can receive a checked JSONException
     * this method does not declare.
     */
    public static Condition fromJson(JSONObject conditionJson, ConfigProvider config) {
        try {
            ValueSource source = null;
            String constantName = conditionJson.optString(strings[68], null);
            if (constantName != null) {
                source = new ConstantSource(constantName);
            }
            String variableName = conditionJson.optString(strings[65], null);
            if (variableName != null) {
                source = new VariableSource(variableName);
            }
            String expression = conditionJson.optString(strings[58], null);
            if (expression != null) {
                source = new ExpressionSource(expression);
            }
            String contextName = conditionJson.optString(strings[57], null);
            if (contextName != null) {
                source = new ContextSource(contextName, config);
            }
            String attributeName = conditionJson.optString(strings[55], null);
            if (attributeName != null) {
                source = new AttributeSource(attributeName);
            }

            // The operator alone fixes valueType, so it decides which operand key and shape are
            // read below.
            Operator operator = parseOperator(conditionJson.optString(strings[56]));
            ValueType valueType = typeOf(operator);

            Object value;
            if (valueType == ValueType.COMPOUND) {
                JSONArray conditions = conditionJson.optJSONArray(strings[66]);
                if (conditions == null) {
                    value = null;
                } else {
                    List<Condition> compoundConditions = new ArrayList<Condition>();
                    // Each child is parsed recursively with the same config, giving nested
                    // compounds to any depth.
                    for (int conditionIndex=0; conditionIndex != conditions.length(); conditionIndex++) {
                        try {
                            JSONObject compoundJsonCondition = conditions.getJSONObject(conditionIndex);
                            Condition compoundCondition = Condition.fromJson(compoundJsonCondition, config);
                            compoundConditions.add(compoundCondition);
                        } catch (Exception ex) {
                            // A child that is not an object or fails to parse leaves a null slot
                            // instead of failing the parent, so positions are kept and
                            // evaluateCompound treats that slot as undecidable.
                            compoundConditions.add(null);
                        }
                    }
                    value = Collections.unmodifiableList(compoundConditions);
                }
            } else if (valueType == ValueType.LIST) {
                JSONArray list = conditionJson.optJSONArray(strings[59]);
                if (list == null) {
                    value = null;
                } else {
                    List<Object> array = new ArrayList<Object>();
                    for (int itemIndex=0; itemIndex != list.length(); itemIndex++) {
                        // JSON null entries stay as null slots; evaluateListMembership treats them
                        // as unknown, so they can turn a miss into null.
                        if (list.isNull(itemIndex)) {
                            array.add(null);
                            continue;
                        }

                        Object item = list.get(itemIndex);
                        // Only strings and numbers are kept; for example [1, "a", true] becomes
                        // [1, "a", null].
                        if (item instanceof String || item instanceof Number) {
                            array.add(list.get(itemIndex));
                        } else {
                            array.add(null);
                        }
                    }
                    value = Collections.unmodifiableList(array);
                }
            } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
                JSONArray list = conditionJson.optJSONArray(strings[69]);
                if (list == null) {
                    value = null;
                } else {
                    // A HashSet drops duplicates and order, and it can hold one null element.
                    Set<String> array = new HashSet<String>();
                    for (int itemIndex=0; itemIndex != list.length(); itemIndex++) {
                        if (list.isNull(itemIndex)) {
                            array.add(null);
                            continue;
                        }

                        Object item = list.get(itemIndex);
                        if (item instanceof String) {
                            array.add((String) list.get(itemIndex));
                        } else if (item instanceof Integer || item instanceof Number) {
                            array.add(list.get(itemIndex).toString());
                        } else {
                            array.add(null);
                        }
                    }
                    value = Collections.unmodifiableSet(array);
                }
            } else if (valueType == ValueType.MAP && operator == Operator.ANY_MATCHES) {
                JSONObject map = conditionJson.optJSONObject(strings[60]);
                if (map == null) {
                    value = null;
                } else {
                    // The map becomes the predicate that evaluateObjectList matches against each
                    // element of the source list.
                    value = Collections.unmodifiableMap(DeviceIds.castValues(JsonMapper.toMap(map), String.class));
                }
            } else if (valueType == ValueType.SCALAR || valueType == ValueType.LOOKUP) {
                if (!conditionJson.isNull(strings[61])) {
                    value = conditionJson.get(strings[67]);
                    // A boolean or any other JSON type is dropped to null; for SCALAR this leaves
                    // only IS_TRUE able to succeed with a Boolean source value, and for LOOKUP it
                    // selects the null-name branch of evaluateStringOperator.
                    if (!(value instanceof String || value instanceof Number)) {
                        value = null;
                    }
                } else {
                    value = null;
                }
            } else {
                // Reached when typeOf returned UNKNOWN; the raw operand is kept so toJson can
                // write it back, while evaluate returns null for this type.
                Logger.logInfo(logTag, strings[62]);
                value = conditionJson.opt(strings[64]);
            }

            // Runs after the operand is read, so a condition naming two sources fails even when
            // everything else is valid.
            if (Utils.countNonNull(constantName, variableName, expression, contextName, attributeName) > 1) {
                throw new JSONException(strings[63]);
            }

            return new Condition(valueType, source, operator, value, config);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Writes the source's own keys, the operator name and the operand under a key chosen by type,
     * roughly the inverse of fromJson.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (source != null)
            source.writeJson(json);

        json.put(strings[2], operatorName(operator));

        // A null operand writes no operand key at all, which fromJson reads back as a null
        // operand.
        if (value == null) {
            // skip
        } else if (type == ValueType.COMPOUND) {
            @SuppressWarnings("unchecked")
            List<Condition> array = (List<Condition>) value;
            JSONArray jsonArray = new JSONArray();
            for (Condition compoundCondition : array) {
                if (compoundCondition == null) {
                    // Null child slots are written as JSON null so the array keeps its length and
                    // positions; fromJson turns them back into null slots.
                    jsonArray.put(JSONObject.NULL);
                    continue;
                }
                jsonArray.put(compoundCondition.toJson());
            }
            json.put(strings[3], jsonArray);
        } else if (type == ValueType.LIST) {
            @SuppressWarnings("unchecked")
            List<Object> array = (List<Object>) value;
            JSONArray jsonArray = new JSONArray();
            for (Object item : array) {
                jsonArray.put(item);
            }
            json.put(strings[1], jsonArray);
        } else if (type == ValueType.SET) {
            @SuppressWarnings("unchecked")
            Set<String> array = (Set<String>) value;
            JSONArray jsonArray = new JSONArray();
            for (Object item : array) {
                jsonArray.put(item);
            }
            json.put(strings[4], jsonArray);
        } else if (type == ValueType.MAP && operator == Operator.ANY_MATCHES) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>)value;
            // Reached only for ANY_MATCHES; a MAP type with another operator falls through to the
            // single-value branch below.
            json.put(strings[5], new JSONObject(map));
        } else {
            // SCALAR, LOOKUP and UNKNOWN operands are written as one plain value.
            json.put(strings[0], value);
        }

        return json;
    }

    // The conditions of a JSON array; null when the array is absent.
    static List<Condition> listFromJson(JSONArray array, ConfigProvider config) throws JSONException {
        if (array == null) {
            return null;
        }
        List<Condition> conditions = new ArrayList<Condition>();
        for (int i = 0; i < array.length(); i++) {
            // Unlike compound children, a bad element is not skipped here: getJSONObject or
            // fromJson failing aborts the whole list.
            conditions.add(fromJson(array.getJSONObject(i), config));
        }
        return conditions;
    }

    /**
     * The list and its elements must be non-null; a null element throws NullPointerException when
     * toJson is called on it.
     */
    public static JSONArray toJsonArray(List<Condition> conditions) throws JSONException {
        JSONArray json = new JSONArray();
        for (Condition condition : conditions) {
            json.put(condition.toJson());
        }
        return json;
    }

    public JSONObject serializeFor(Environment env) throws JSONException {
        // Only scalar and list conditions are serialized with a resolved value; null tells
        // serializeAll to skip this one.
        if (type != ValueType.SCALAR && type != ValueType.LIST)
            return null;

        JSONObject json = toJson();
        // resolveValue runs again here and calls reportMissing when nothing resolves; putting null
        // under a key with org.json removes that key, so an unresolved or source-less condition
        // carries no resolved value.
        json.put(strings[10], source == null ? null : resolveValue(env));
        return json;
    }

    /**
     * Conditions evaluating to false or null are both left out; Condition does not override
     * equals, so the set uses identity and a repeated instance appears once.
     */
    public static Set<Condition> matchingConditions(List<Condition> conditions, Environment env) {
        Set<Condition> matching = new HashSet<Condition>();
        for (Condition condition : conditions) {
            Boolean eval = condition.evaluate(env);
            if (eval != null && eval)
                matching.add(condition);
        }
        return matching;
    }

    public static Set<Condition> nonMatchingConditions(List<Condition> conditions,
        Environment env) {
        // Everything not matched, including conditions that evaluate to null; each condition is
        // evaluated once, inside matchingConditions.
        Set<Condition> restConditions = new HashSet<Condition>(conditions);
        restConditions.removeAll(matchingConditions(conditions, env));
        return restConditions;
    }

    /**
     * The output can be shorter than the input because compound, lookup, set and map conditions
     * give null from serializeFor and are skipped.
     */
    public static JSONArray serializeAll(Collection<Condition> conditions, Environment env) throws JSONException {
        JSONArray array = new JSONArray();
        for (Condition condition : conditions) {
            JSONObject object = condition.serializeFor(env);
            if (object != null)
                array.put(object);
        }
        return array;
    }

    /**
     * Evaluates a condition value string into a Boolean outcome. This may return null if the
     * condition cannot be evaluated.
     */
    public Boolean evaluate(Environment env) {
        if(type == ValueType.UNKNOWN) {
            Logger.logInfo(logTag, strings[13]);
            return null;
        }

        if (type == ValueType.SCALAR || type == ValueType.LIST
                || type == ValueType.MAP || type == ValueType.SET) {
            if (source == null) {
                Logger.logWarningForced(logTag, strings[14]);
                return null;
            }

            // Read before the value is resolved; it only matters for string operands, where it
            // switches compareStrings to version ordering.
            boolean isVersion = source.isVersion(env);

            Object sourceValue = resolveValue(env);

            // An unresolved source value makes the result unknown rather than false.
            if (sourceValue == null) {
                return null;
            } else if (type == ValueType.SCALAR) {
                return evaluateSourceValue(sourceValue, isVersion);
            } else if (type == ValueType.LIST) {
                return evaluateListMembership(sourceValue, isVersion);
            } else if (type == ValueType.SET) {
                return intersectsSet(sourceValue);
            } else {
                return evaluateObjectList(sourceValue);
            }
        } else if (type == ValueType.COMPOUND) {
            return evaluateCompound(env);
        } else if (type == ValueType.LOOKUP) {
            // Lookup conditions ignore source and query the environment's string provider with the
            // operand as the key.
            return evaluateStringOperator(env.getStringLookup());
        } else {
            Logger.logError(logTag, strings[15] + type);
            return null;
        }
    }

    private Boolean evaluateSourceValue(Object sourceValue, boolean isVersion) {
        if (type != ValueType.SCALAR) {
            throw new IllegalStateException();
        }

        if (sourceValue == null) {
            Logger.logInfo(logTag, strings[21]);
            return null;
        }

        // The stored operand is the right-hand side and the resolved source value the left-hand
        // side of the comparison.
        return compareValues(sourceValue, operator, value, isVersion);
    }

    /**
     * Coerces mixed types before comparing, and the checks run in this order. Example: lhs 5 with
     * rhs "5.0" turns rhs into 5.0, so EQUALS compares doubles and is true. With lhs "abc" and rhs
     * 3, parsing fails, lhs stays a string, and the type mismatch gives null. Boolean lhs works
     * only with IS_TRUE and no operand, or with one of two accepted string tokens; any other
     * pairing returns null.
     */
    private static Boolean compareValues(Object lhs, Operator operator, Object rhs,
            boolean isVersion) {
        if (lhs == null) {
            return null;
        }

        /*
         * Special handling for numbers stored as strings.
         */

        // first: we need to ensure we are not comparing numbers with strings
        // so we convert strings to doubles
        if (lhs instanceof Number && rhs instanceof String) {
            try {
                rhs = Double.valueOf((String) rhs);
            } catch (NumberFormatException ex) {
                // keep the string value
            }
        }

        if (lhs instanceof String && rhs instanceof Number) {
            try {
                lhs = Double.valueOf((String) lhs);
            } catch (NumberFormatException ex) {
                // keep the string value
            }
        }

        // After coercion both sides must be strings; a null operand or another type is logged and
        // gives null.
        if (lhs instanceof String) {
            if(rhs == null) {
                Logger.logWarning(logTag, strings[51]);
                return null;
            } else if (!(rhs instanceof String)) {
                Logger.logWarning(logTag, strings[54] + rhs + strings[53] + rhs.getClass() + strings[48]);
                return null;
            }
            
            String lhsString = (String) lhs;
            String rhsString = (String) rhs;
            return compareStrings(lhsString, operator, rhsString, isVersion);
        }

        // Both sides are compared as doubles, so an Integer and a Double with the same value are
        // equal.
        if (lhs instanceof Number) {
            if(rhs == null) {
                Logger.logWarning(logTag, strings[44]);
                return null;
            } else if (!(rhs instanceof Number)) {
                Logger.logWarning(logTag, strings[45] + rhs + strings[46] + rhs.getClass() + strings[47]);
                return null;
            }
            
            double lhsValue = ((Number) lhs).doubleValue();
            double rhsValue = ((Number) rhs).doubleValue();
            return compareDoubles(lhsValue, operator, rhsValue);
        }

        // IS_TRUE returns the Boolean source value itself; fromJson leaves the operand null for
        // scalars unless it is a string or number.
        if (lhs instanceof Boolean
                && rhs == null
                && operator == Operator.IS_TRUE) {
            return (Boolean) lhs;
        }

        if (lhs instanceof Boolean && rhs instanceof String) {
            String rhsString = (String) rhs;
            boolean rhsBoolean;
            if (rhsString.equals(strings[49])) {
                rhsBoolean = true;
            } else if (rhsString.equals(strings[52])) {
                rhsBoolean = false;
            } else {
                Logger.logWarning(logTag, strings[50] + rhs);
                return null;
            }

            return compareBooleans((Boolean) lhs, operator, rhsBoolean);
        }

        return null;
    }

    private static Boolean compareBooleans(boolean lhs, Operator operator, boolean rhs) {
        Logger.logVerboseForced(logTag, strings[8] + operatorName(operator) + strings[7] + lhs + strings[6] + rhs);

        // EQUALS is the only operator supported for booleans; any other one is logged and gives
        // null.
        if (operator == Operator.EQUALS) {
            return lhs == rhs;
        } else {
            Logger.logWarning(logTag, strings[9] + operator);
            return null;
        }
    }

    /**
     * Differences within 1e-8 count as equal. Example: 0.1 + 0.2 against 0.3 differs by about
     * 5.5e-17, so EQUALS is true and GREATER_THAN is false. Operators other than the six
     * comparisons, such as MATCHES on numbers, give null.
     */
    private static Boolean compareDoubles(double lhs, Operator operator, double rhs) {
        Logger.logVerboseForced(logTag, strings[24] + operatorName(operator) + strings[23] + lhs + strings[22] + rhs);
        final double epsilon = 1.0e-8;
        double diff = lhs - rhs;

        if (operator == Operator.EQUALS) {
            return Math.abs(diff) < epsilon;
        } else if (operator == Operator.NOT_EQUALS) {
            return Math.abs(diff) > epsilon;
        } else if (operator == Operator.GREATER_THAN) {
            return diff > epsilon;
        } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return diff > -epsilon;
        } else if (operator == Operator.LESS_THAN) {
            return diff < -epsilon;
        } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return diff < epsilon;
        } else {
            return null;
        }
    }

    private static Boolean compareStrings(String lhs, Operator operator, String rhs,
            boolean isVersion) {
        Logger.logVerboseForced(logTag, strings[32] + operatorName(operator) + strings[29] + lhs + strings[31] + rhs);

        // Regex operators apply whether or not the source is a version; an invalid pattern gives
        // null for both MATCHES and NOT_MATCHES.
        if (operator == Operator.MATCHES) {
            return matchesRegex(lhs, rhs);
        } else if (operator == Operator.NOT_MATCHES) {
            Boolean matchesRegex = matchesRegex(lhs, rhs);
            if (matchesRegex == null)
                return null;
            else 
                return !matchesRegex;
        } else if (!isVersion) {
            // Plain strings support only EQUALS and NOT_EQUALS, case-insensitive through
            // toLowerCase in the default locale; ordering operators on plain strings give null.
            if (operator == Operator.EQUALS) {
                return lhs.toLowerCase().equals(rhs.toLowerCase());
            } else if (operator == Operator.NOT_EQUALS) {
                return !lhs.toLowerCase().equals(rhs.toLowerCase());
            }

            return null;
        } else {
            // Version strings support all six comparisons through compareVersions; a component
            // that does not parse as an int is logged and gives null.
            try {
                if (operator == Operator.EQUALS) {
                    return compareVersions(lhs, rhs) == 0;
                } else if (operator == Operator.NOT_EQUALS) {
                    return compareVersions(lhs, rhs) != 0;
                } else if (operator == Operator.GREATER_THAN) {
                    return compareVersions(lhs, rhs) > 0;
                } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                    return compareVersions(lhs, rhs) >= 0;
                } else if (operator == Operator.LESS_THAN) {
                    return compareVersions(lhs, rhs) < 0;
                } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
                    return compareVersions(lhs, rhs) <= 0;
                } else {
                    return null;
                }
            } catch(NumberFormatException ex) {
                Logger.logError(logTag, strings[30], ex);
            }

            return null;
        }
    }

    private static Boolean matchesRegex(String value, String pattern) {
        try {
            // matches() requires the whole value to match, ignoring case, so pattern "abc" matches
            // "ABC" but not "xabc".
            Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            return p.matcher(value).matches();
        } catch (PatternSyntaxException ex) {
            Logger.logErrorForced(logTag, strings[27] + pattern);
            return null;
        }
    }

    /**
     * Only an AttributeSource yields a value. A missing attribute throws EvaluationException, and
     * an attribute value that is not a String throws ClassCastException; both leave unchecked
     * through sneakyThrow.
     */
    private String resolveAttribute(Environment env) {
        try {
            if (!(source instanceof AttributeSource))
                return null;

            String attributeName = ((AttributeSource) source).attrName;
            String attrValue = null;
            if (attributeName != null) {
                Map<String, Object> attributes = env.getAttributes();
                attrValue = (String) attributes.get(attributeName);
            }

            if (attrValue == null) {
                throw new EvaluationException(strings[38]);
            }

            return buildUrl(attrValue, env.getProperties(), env.getConfigKey());
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Returns null when any placeholder has no property; otherwise the filled URL gets the config
     * key appended, and a malformed URL throws MalformedURLException unchecked.
     */
    public static String buildUrl(String baseUrl, Map<String, Object> properties, int configKey) {
        try {
            String url = substitutePlaceholders(baseUrl, properties);
            if (url == null)
                return null;
            return appendQuery(new URL(url),strings[39], Integer.toString(configKey)).toString();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Replaces each match of the table pattern, whose group 1 is a property name, with that
     * property's URL-encoded value; the whole result is null as soon as one name has no property.
     */
    static String substitutePlaceholders(String sourceString, Map<String, Object> properties) {
        try {
            String resultString = sourceString;
            Pattern p = Pattern.compile(strings[82]);
            Matcher m = p.matcher(resultString);
            while(m.find()) {
                String key = m.group(1);
                Object keyValue = properties.get(key);
                if(keyValue == null) {
                    return null;
                }
                String encodedValue = URLEncoder.encode(keyValue.toString(),strings[83]);
                resultString = m.replaceFirst(encodedValue);
                
                // The matcher is rebuilt on the new string, and its region starts at the match
                // start plus the inserted text's length; for example, a match at 10 filled with a
                // 3-character value continues the search from 13.
                int index = m.start(0) + encodedValue.length();
                m = p.matcher(resultString);
                m.region(index, resultString.length());
            }
            return resultString;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * The encoded key and value are appended to the full URL text and parsed again as a URL, so a
     * malformed result throws MalformedURLException, rethrown unchecked.
     */
    static URL appendQuery(URL url, String queryKey, String queryValue) {
        try {
            String query = url.getQuery();
            String separator = "";
            if(query != null && query.length() != 0) {
                separator = "";
            }

            query = separator + URLEncoder.encode(queryKey,strings[78]) + ""
                    + URLEncoder.encode(queryValue,strings[79]);

            return new URL(url.toString() + query);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Returns a set holding the resolved attribute value, or an empty set when the value is empty.
     * 
     * @throws EvaluationException
     *             when the attribute is not found.
     */
    public Set<String> getAttributeSet(Environment env) {
        // Holds at most one element; it is empty when the built URL is null because a placeholder
        // had no property, or when it is empty; a missing attribute throws instead.
        Set<String> set = new HashSet<String>();
        String val = resolveAttribute(env);
        if (val != null && ("".compareTo(val) != 0)) {
            set.add(val);
        }
        return set;
    }

    /**
     * Compares successive pattern matches as ints, in order, and returns -1, 0 or 1. A string that
     * runs out of matches counts as 0, so if one string yields 1, 2 and the other 1, 2, 0 the
     * result is 0. If they yield 1, 10 and 1, 9 the result is 1, since the comparison is numeric,
     * not lexical.
     */
    static int compareVersions(String o1, String o2) {
        Matcher matcher1 = numberPattern.matcher(o1);
        Matcher matcher2 = numberPattern.matcher(o2);

        boolean ok1 = true, ok2 = true;
        // Continues while either string still has matches; once both run out, both numbers are 0,
        // and the loop ends with equality.
        while (ok1 || ok2) {
            ok1 = matcher1.find();
            int num1 = ok1 ? Integer.parseInt(matcher1.group()) : 0;
            ok2 = matcher2.find();
            // A component too large for an int makes parseInt throw NumberFormatException to the
            // caller.
            int num2 = ok2 ? Integer.parseInt(matcher2.group()) : 0;

            if (num1 < num2) {
                return -1;
            }
            if (num1 > num2) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * The value parameter is the resolved source value and shadows the field that holds the
     * operand list.
     */
    private Boolean evaluateListMembership(Object value,
            boolean isVersion) {
        if (type != ValueType.LIST)
            throw new IllegalStateException();

        if (this.value == null)
            return null;

        @SuppressWarnings("unchecked")
        List<Object> array = (List<Object>) this.value;
        if (value == null) {
            Logger.logInfo(logTag, strings[72]);
            return null;
        }
        Logger.logVerboseForced(logTag, strings[76] + operatorName(operator) + strings[75] + value + strings[71] + array);
        // Three-valued search: any match gives TRUE and stops, while a null slot or an item that
        // cannot be compared makes the result null unless a later item matches. Example: source 5
        // against [null, "x", 5.0] goes null, null, then 5.0 compares numerically as equal, giving
        // TRUE.
        Boolean result = Boolean.FALSE;
        for (Object item : array) {
            if (item == null) {
                result = null;
                Logger.logVerboseForced(logTag, strings[77] + value + strings[70]);
            } else if (value.equals(item)) {
                result = Boolean.TRUE;
                Logger.logVerboseForced(logTag, strings[74] + value + strings[73] + item);
                break;
            } else {
                Boolean elementResult = compareValues(value, Operator.EQUALS, item,
                        isVersion);
                if (elementResult == null) {
                    result = null;
                } else {
                    if (elementResult) {
                        result = Boolean.TRUE;
                        break;
                    }
                }
            }
        }

        if (result == null)
            return null;

        // NOT_IN negates only a decided result, so 3 NOT_IN [1, 2] is true, while an undecidable
        // list stays null.
        if (operator == Operator.NOT_IN)
            return !result;
        else if (operator == Operator.IN)
            return result;
        else
            return null;
    }

    /**
     * The source value must be a Set of strings, or the cast throws ClassCastException; the result
     * is true when the two sets share any element, so an empty set on either side gives false.
     */
    private Boolean intersectsSet(Object value) {
        if (type != ValueType.SET)
            throw new IllegalStateException();

        if (this.value == null)
            return null;

        @SuppressWarnings("unchecked")
        Set<String> lhsSet = (Set<String>) this.value;
        if (value == null) {
            Logger.logInfo(logTag, strings[84]);
            return null;
        }
        Logger.logVerboseForced(logTag, strings[86] + operatorName(operator) + strings[87] + value + strings[85] + this.value);
        @SuppressWarnings("unchecked")
        Set<String> rhsSet = (Set<String>) value;
        // A copy is intersected because the operand set is read-only and must stay unchanged.
        Set<String> tmpSet = new HashSet<String>(lhsSet);
        tmpSet.retainAll(rhsSet);
        
        return new Boolean(!tmpSet.isEmpty());
    }

    /**
     * The source value must be a list of maps; the result is true if the predicate map matches any
     * element, and false for an empty list.
     */
    private Boolean evaluateObjectList(Object value) {
        if (type != ValueType.MAP)
            throw new IllegalStateException();

        if (operator != Operator.ANY_MATCHES) {
            Logger.logWarningForced(logTag, strings[19] + operator);
            return null;
        }

        if (this.value == null)
            return null;

        @SuppressWarnings("unchecked")
        Map<String, Object> predicate = (Map<String, Object>) this.value;

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> array = (List<Map<String, Object>>) value;
        if (value == null) {
            Logger.logInfo(logTag, strings[17]);
            return null;
        }

        Logger.logVerboseForced(logTag, strings[18] + operatorName(operator) + strings[16] + value + strings[20] + this.value);

        PathSegment predicateSegment = new PathSegment(predicate);

        for (Map<String, Object> item : array) {
            PathSegment arraySegment = new PathSegment(item);
            // match returns a number, and any non-negative number counts as a match; NullLookup is
            // passed as the lookup for that match.
            if (predicateSegment.match(arraySegment, new NullLookup()) >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Combines child results in three-valued logic; a null operand or an empty child list gives
     * null.
     */
    private Boolean evaluateCompound(Environment env) {
        if (type != ValueType.COMPOUND)
            throw new IllegalStateException();

        if (value == null) {
            return null;
        }

        @SuppressWarnings("unchecked")
        List<Condition> array = (List<Condition>) value;
        if (array.size() < 1) {
            Logger.logDebugForced(logTag, strings[41]);
            return null;
        }
        
        // AND starts true, stops at the first false, and otherwise becomes null on any unknown
        // child. Example: [true, null, false] gives false, and [true, null] gives null.
        if (operator == Operator.AND) {
            Boolean result = Boolean.TRUE;
            for (Condition condition : array) {
                if (condition == null) {
                    result = null;
                    continue;
                }
                Boolean subResult = condition.evaluate(env);
                if (subResult == null) {
                    result =  null;
                } else {
                    if (!subResult) {
                        result = Boolean.FALSE;
                        break;
                    }
                }
            }
            return result;
        } else if (operator == Operator.OR) {
            // OR mirrors AND: it stops at the first true, otherwise any unknown child makes the
            // result null, so [false, null] gives null.
            Boolean result = Boolean.FALSE;
            for (Condition condition : array) {
                if (condition == null) {
                    result = null;
                    continue;
                }
                Boolean subResult = condition.evaluate(env);
                if (subResult == null) {
                    result = null;
                } else {
                    if (subResult) {
                        result = Boolean.TRUE;
                        break;
                    }
                }
            }
            return result;
        } else if (operator == Operator.NOT) {
            // NOT needs exactly one child and negates only a decided result.
            if (array.size() != 1) {
                Logger.logError(logTag, strings[40]);
                return null;
            }
            Condition condition = array.get(0);
            if (condition == null)
                return null;
            
            Boolean subResult = condition.evaluate(env);
            if (subResult == null)
                return null;
            return !subResult;
        } else if (operator == Operator.IS_UNDEFINED || operator == Operator.IS_DEFINED) {
            // Both need exactly one child. A null slot or null result counts as undefined, while
            // false counts as defined, so a child evaluating to false makes IS_DEFINED true.
            if (array.size() != 1) {
                Logger.logError(logTag, strings[43] + operatorName(operator) + strings[42]);
                return null;
            }
            Condition condition = array.get(0);
            if (condition == null)
                return operator == Operator.IS_UNDEFINED;

            Boolean subResult = condition.evaluate(env);
            if (subResult == null)
                return operator == Operator.IS_UNDEFINED;
            return operator != Operator.IS_UNDEFINED;
        } else {
            return null;
        }
    }

    /**
     * The operand is a key name for the null and exists tests, or an operator name for the
     * operator tests. A missing or numeric operand makes IS_NULL, NOT_EXISTS and IS_NOT_OPERATOR
     * true and their opposites false.
     */
    private Boolean evaluateStringOperator(AttributeProvider stringLookup) {
        if (value != null && value instanceof String) {
            if (operator == Operator.IS_NULL) {
                return resolveStringValue((String) value, stringLookup) == null;
            } else if (operator == Operator.IS_NOT_NULL) {
                return resolveStringValue((String) value, stringLookup) != null;
            } else if (operator == Operator.EXISTS) {
                return hasStringValue((String) value, stringLookup);
            } else if (operator == Operator.NOT_EXISTS) {
                return !hasStringValue((String) value, stringLookup);
            } else if (operator == Operator.IS_OPERATOR) {
                // parseOperator logs a warning for each unknown name, so IS_OPERATOR on an unknown
                // name also produces a log entry.
                return parseOperator((String) value) != Operator.UNKNOWN;
            } else if (operator == Operator.IS_NOT_OPERATOR) {
                return parseOperator((String) value) == Operator.UNKNOWN;
            }

            Logger.logWarning(logTag, strings[12]
                    + operatorName(operator));
            return null;
        } else {
            if (operator == Operator.IS_NULL || operator == Operator.NOT_EXISTS || operator == Operator.IS_NOT_OPERATOR) {
                return Boolean.TRUE;
            } else if (operator == Operator.IS_NOT_NULL || operator == Operator.EXISTS || operator == Operator.IS_OPERATOR) {
                return Boolean.FALSE;
            } else {
                Logger.logWarning(logTag, strings[11]
                        + operatorName(operator));
                return null;
            }
        }
    }

    /**
     * Called from evaluate and serializeFor, so each of them reports a missing source value
     * through reportMissing.
     */
    private Object resolveValue(Environment env) {
        if (type == ValueType.SCALAR || type == ValueType.LIST || type == ValueType.MAP
                || type == ValueType.SET) {
            Object ret = source.getValue(env);
            if (ret == null) {
                source.reportMissing();
            }
            return ret;
        } else { // this should never occur
            throw new IllegalStateException(strings[28]);
        }
    }

    /**
     * Returns null for an absent key, for a key whose value is null, and for a lookup that throws
     * a RuntimeException, so IS_NULL is true in all three cases.
     */
    private static Object resolveStringValue(String name,
            AttributeProvider stringLookup) {
        Object value;
        if (!hasStringValue(name, stringLookup)) {
            value = null;
        } else {
            try {
                value = stringLookup.getValue(name);
                if (value == null)
                    Logger.logDebugForced(logTag, strings[35] + name);
            } catch (RuntimeException ex) {
                Logger.logError(logTag,
                        strings[37] + name, ex);
                Logger.logDebugForced(logTag, strings[36] + name);
                value = null;
            }
        }
        return value;
    }

    private static boolean hasStringValue(String name,
            AttributeProvider stringLookup) {
        // Logs at debug level whenever the key is absent; EXISTS, NOT_EXISTS and
        // resolveStringValue all check through here.
        boolean hasValue = stringLookup.hasKey(name);
        if (!hasValue) {
            Logger.logDebugForced(logTag,
                    strings[81] + name + strings[80]);
        }
        return hasValue;
    }

    /**
     * Used for the operator key in fromJson and for the IS_OPERATOR checks; an UNKNOWN result is
     * returned to the caller after a forced warning.
     */
    static Operator parseOperator(String operator) {
        Operator result = Operator.fromString(operator);
        if (result == Operator.UNKNOWN)
            Logger.logWarningForced(logTag, strings[34] + operator + strings[33]);
        return result;
    }

    /**
     * Used for JSON output and log text; UNKNOWN is still written, only with a warning.
     */
    static String operatorName(Operator operator) {
        if (operator == Operator.UNKNOWN)
            Logger.logWarning(logTag, strings[88] + operator + strings[89]);
        return operator.toString();
    }

    /**
     * Operators missing from operatorTypes, including UNKNOWN, get ValueType.UNKNOWN and a
     * warning.
     */
    static ValueType typeOf(Operator operator) {
        if (operatorTypes.containsKey(operator))
            return operatorTypes.get(operator);

        Logger.logWarning(logTag, strings[26] + operator
                + strings[25]);
        return ValueType.UNKNOWN;
    }

    // Decodes an encoded string constant; single characters are decoded without a length check
    private static String decode(String encoded) {
        // The early return is needed because the do-while body runs at least once and would index
        // the first character of an empty array.
        if (encoded.length() == 0) return "";
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        // Each character is XORed with a key chosen by its position modulo 5, so equal inputs give
        // equal outputs; the result is interned, so equal entries share one String instance.
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (length > index);
        return new String(chars).intern();
    }

    // Rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is not checked at run time, so the original throwable is thrown unchanged;
        // the RuntimeException return type lets callers write throw sneakyThrow(ex) and need no
        // return statement after it.
        throw (T) thrown;
    }
}
