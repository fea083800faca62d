/*
 * Holds the experiment manager, settings store, config provider, storages, options and properties
 * passed at construction, and forwards tracking, attribute, listener and query calls to the
 * experiment manager. Tests run by reflection: runTest looks up the variant entry keyed by the
 * test name, then invokeTest resolves a public no-argument method on the test object, enrolls, and
 * invokes it, falling back to baseline() when the method cannot be used. getVariableValue checks
 * type and any required string before enrolling and returning a value, else returns the declared
 * default. Static helpers validate and read a Properties object against a key set and two lookup
 * maps built once in the static initializer.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeCore {
    /**
     * Table of message fragments and property keys, filled once in the static initializer and read
     * by fixed index throughout the class.
     */
    private static final String[] strings;
    private static final String TAG;
    /**
     * Set in the static initializer, but public and not final, so other code can reassign it.
     */
    public static String label;
    /**
     * validateProperties rejects any property name missing from this set; wrapping it unmodifiable
     * keeps callers from adding keys.
     */
    static final Set<String> allowedKeys;
    /**
     * Maps a property value to an API key; lookupMapped throws when the value is not a key here.
     */
    static final Map<String, String> apiKeyMapping;
    /**
     * Maps a property value to a server URL, with the same throw-on-unknown rule as apiKeyMapping.
     */
    static final Map<String, String> serverUrlMapping;
    private final ExperimentManager experimentManager;
    private final SettingsStore settingsStore;
    private final ConfigProvider configProvider;
    private final Context context;
    private final String identifier;
    private final Storage apptimizeStorage;
    private final Storage runtimeStorage;
    private final ApptimizeOptions options;
    private final Properties properties;

    static {
        // Sized 71 because the highest index read anywhere is 70, in getAppKeyProperty; each entry
        // passes through toChars before decode, so a one-character literal gets its extra mask
        // first.
        String[] table = new String[71];
        table[0] = decode(toChars(""));
        table[1] = decode(toChars(""));
        table[2] = decode(toChars(""));
        table[3] = decode(toChars(""));
        table[4] = decode(toChars(""));
        table[5] = decode(toChars(""));
        table[6] = decode(toChars(""));
        table[7] = decode(toChars(""));
        table[8] = decode(toChars(""));
        table[9] = decode(toChars(""));
        table[10] = decode(toChars(""));
        table[11] = decode(toChars(""));
        table[12] = decode(toChars(""));
        table[13] = decode(toChars(""));
        table[14] = decode(toChars(""));
        table[15] = decode(toChars(""));
        table[16] = decode(toChars(""));
        table[17] = decode(toChars(""));
        table[18] = decode(toChars(""));
        table[19] = decode(toChars(""));
        table[20] = decode(toChars(""));
        table[21] = decode(toChars(""));
        table[22] = decode(toChars(""));
        table[23] = decode(toChars(""));
        table[24] = decode(toChars(""));
        table[25] = decode(toChars(""));
        table[26] = decode(toChars(""));
        table[27] = decode(toChars(""));
        table[28] = decode(toChars(""));
        table[29] = decode(toChars(""));
        table[30] = decode(toChars(""));
        table[31] = decode(toChars(""));
        table[32] = decode(toChars(""));
        table[33] = decode(toChars(""));
        table[34] = decode(toChars(""));
        table[35] = decode(toChars(""));
        table[36] = decode(toChars(""));
        table[37] = decode(toChars(""));
        table[38] = decode(toChars(""));
        table[39] = decode(toChars(""));
        table[40] = decode(toChars(""));
        table[41] = decode(toChars(""));
        table[42] = decode(toChars(""));
        table[43] = decode(toChars(""));
        table[44] = decode(toChars(""));
        table[45] = decode(toChars(""));
        table[46] = decode(toChars(""));
        table[47] = decode(toChars(""));
        table[48] = decode(toChars(""));
        table[49] = decode(toChars(""));
        table[50] = decode(toChars(""));
        table[51] = decode(toChars(""));
        table[52] = decode(toChars(""));
        table[53] = decode(toChars(""));
        table[54] = decode(toChars(""));
        table[55] = decode(toChars(""));
        table[56] = decode(toChars(""));
        table[57] = decode(toChars(""));
        table[58] = decode(toChars(""));
        table[59] = decode(toChars(""));
        table[60] = decode(toChars(""));
        table[61] = decode(toChars(""));
        table[62] = decode(toChars(""));
        table[63] = decode(toChars(""));
        table[64] = decode(toChars(""));
        table[65] = decode(toChars(""));
        table[66] = decode(toChars(""));
        table[67] = decode(toChars(""));
        table[68] = decode(toChars(""));
        table[69] = decode(toChars(""));
        table[70] = decode(toChars(""));
        strings = table;
        // Used as the log tag by every Logger call in this class.
        TAG = ApptimizeCore.class.getSimpleName();
        label = decode(toChars(""));
        Set<String> hashSet = new HashSet<>();
        hashSet.add(decode(toChars("")));
        hashSet.add(decode(toChars("")));
        hashSet.add(decode(toChars("")));
        hashSet.add(decode(toChars("")));
        hashSet.add(decode(toChars("")));
        hashSet.add(decode(toChars("")));
        hashSet.add(decode(toChars("")));
        hashSet.add(decode(toChars("")));
        hashSet.add(decode(toChars("")));
        hashSet.add(decode(toChars("")));
        allowedKeys = Collections.unmodifiableSet(hashSet);
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put(decode(toChars("")), decode(toChars("")));
        hashMap.put(decode(toChars("")), decode(toChars("")));
        hashMap.put(decode(toChars("")), decode(toChars("")));
        hashMap.put(decode(toChars("")), decode(toChars("")));
        apiKeyMapping = Collections.unmodifiableMap(hashMap);
        // The local is pointed at a fresh map; apiKeyMapping keeps wrapping the first one, so the
        // puts below do not reach it.
        hashMap = new HashMap<>();
        hashMap.put(decode(toChars("")), decode(toChars("")));
        hashMap.put(decode(toChars("")), decode(toChars("")));
        hashMap.put(decode(toChars("")), decode(toChars("")));
        hashMap.put(decode(toChars("")), decode(toChars("")));
        serverUrlMapping = Collections.unmodifiableMap(hashMap);
    }

    /**
     * Stores every reference as given; appKey becomes the identifier returned by getIdentifier,
     * which is separate from getAppKey, since that one asks the experiment manager.
     */
    public ApptimizeCore(ExperimentManager experimentManager, SettingsStore settingsStore, ConfigProvider configProvider, Context context, String appKey, Storage apptimizeStorage, Storage runtimeStorage, ApptimizeOptions apptimizeOptions, Properties properties) {
        // The flag is read once; when set, Logger.strictMode is inverted, so two constructions
        // with the flag set leave it as it was.
        boolean t = ConfigProvider.flag;
        this.experimentManager = experimentManager;
        this.settingsStore = settingsStore;
        this.configProvider = configProvider;
        this.context = context;
        this.identifier = appKey;
        this.apptimizeStorage = apptimizeStorage;
        this.runtimeStorage = runtimeStorage;
        this.options = apptimizeOptions;
        this.properties = properties;
        if (t) {
            Logger.strictMode = !Logger.strictMode;
        }
    }

    /**
     * Returns null when the test method ran or baseline() ran instead, and returns (never throws)
     * a RuntimeException when the method threw one or when anything else on this path, baseline()
     * included, threw one, so the caller decides whether to rethrow.
     */
    public static RuntimeException invokeTest(ApptimizeTest apptimizeTest, PageView pageView, String testName, ExperimentManager experimentManager) {
        boolean z = ConfigProvider.flag;
        // Default method name, used only when no variant entry was found.
        String methodName = strings[47];
        try {
            if (pageView != null) {
                methodName = pageView.getMethodName();
            }
            Method method;
            try {
                // getMethod finds only public methods, inherited ones included; the empty array
                // means no parameters.
                method = apptimizeTest.getClass().getMethod(methodName, new Class[0]);
            } catch (NoSuchMethodException e2) {
                method = null;
                String alternateName = null;
                String reportedName = methodName;
                // Retry with an alternate spelling of the method name
                if (methodName.contains(strings[38])) {
                    alternateName = methodName.replace(strings[22], strings[36]);
                } else if (methodName.contains(strings[27])) {
                    alternateName = methodName.replace(strings[24], strings[29]);
                    // Only in this branch is the alternate name the one written to the error log;
                    // in the first branch the original name is logged.
                    reportedName = alternateName;
                }
                if (alternateName != null) {
                    try {
                        method = apptimizeTest.getClass().getMethod(alternateName, new Class[0]);
                        // Reassigned so later log lines name the method actually invoked.
                        methodName = alternateName;
                    } catch (NoSuchMethodException e3) {
                        method = null;
                    }
                }
                // When neither name resolves, baseline() runs and null is returned, so the caller
                // sees success.
                if (method == null) {
                    Logger.logErrorForced(TAG, strings[43] + reportedName + strings[21] + testName + strings[26]);
                    methodName = strings[33];
                    apptimizeTest.baseline();
                    return null;
                }
            }
            // Logged only for variant runs, not for the default method.
            if (pageView != null) {
                Logger.logInfoForced(TAG, strings[23] + testName + strings[35] + methodName + strings[20]);
            }
            // A declared checked exception makes the method unusable: declaring IOException sends
            // control to baseline(), while declaring only IllegalStateException passes. When the
            // flag read at entry is set, the loop stops after the first runtime type.
            for (Class<?> cls : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(cls)) {
                    Logger.logErrorForced(TAG, strings[41] + methodName + strings[19] + testName + strings[34]);
                    methodName = strings[17];
                    apptimizeTest.baseline();
                    return null;
                } else if (z) {
                    break;
                }
            }
            // Enrollment happens only for variant runs with a manager, and before invoke, so the
            // variant counts as enrolled even if the method then throws.
            if (pageView != null && experimentManager != null) {
                experimentManager.enrollByName(Element.toKey(strings[28], null, testName));
            }
            try {
                method.invoke(apptimizeTest, new Object[0]);
                return null;
            } catch (IllegalAccessException e8) {
                Logger.logErrorForced(TAG, strings[42] + methodName + strings[46] + testName + strings[48], e8);
                methodName = strings[30];
                apptimizeTest.baseline();
                return null;
            } catch (InvocationTargetException e10) {
                if (e10.getCause() instanceof RuntimeException) {
                    Logger.logErrorForced(TAG, strings[25] + methodName + strings[37] + testName + strings[32], e10);
                    return (RuntimeException) e10.getCause();
                }
                Logger.logErrorForced(TAG, strings[40] + methodName + strings[39] + testName + strings[18], e10);
                return null;
            }
        } catch (RuntimeException e11) {
            Logger.logErrorForced(TAG, strings[31] + methodName + strings[45] + testName + strings[44], e11);
            return e11;
        }
    }

    /**
     * Only a PageView entry selects a variant; a missing entry or one of another type leaves
     * pageView null, and invokeTest then uses the default method.
     */
    public RuntimeException runTest(String str, ApptimizeTest apptimizeTest) {
        PageView pageView = null;
        try {
            String key = Element.toKey(strings[53], null, str);
            PageEntry variable = experimentManager.getVariable(key);
            if (variable == null) {
                Logger.logDebugForced(TAG, strings[49] + str + strings[54]);
                // A missing entry is always logged at debug level, and also at info level when the
                // flag is set.
                if (ConfigProvider.flag) {
                    Logger.logInfoForced(TAG, strings[52] + str + strings[51]);
                }
            } else if (variable instanceof PageView) {
                pageView = (PageView) variable;
            } else {
                Logger.logInfoForced(TAG, strings[52] + str + strings[51]);
            }
        } catch (Exception e3) {
            Logger.logWarning(TAG, strings[50], e3);
            try {
                apptimizeTest.baseline();
                return null;
            } catch (RuntimeException e4) {
                return e4;
            }
        }
        // The manager is passed through so invokeTest can enroll the variant.
        return invokeTest(apptimizeTest, pageView, str, experimentManager);
    }

    public ExperimentManager getExperimentManager() {
        return this.experimentManager;
    }

    public SettingsStore getSettingsStore() {
        return this.settingsStore;
    }

    /**
     * Context info is the config provider's worker.
     */
    public ContextInfo getContextInfo() {
        return this.configProvider.getWorker();
    }

    public void trackCount(String str) {
        this.experimentManager.trackCount(str);
    }

    public void recordValue(String str, double d) {
        this.experimentManager.recordValue(str, d);
    }

    public void trackMetric(String str, double d) {
        this.experimentManager.trackMetric(str, d);
    }

    /**
     * The copy gives the manager its own HashMap, so later changes to the caller's map do not
     * reach it; a null map makes the HashMap constructor throw NullPointerException.
     */
    public void trackEventWithType(String str, EventSource eventSource, Map<String, Object> map) {
        HashMap<String, Object> copy = new HashMap<>(map);
        this.experimentManager.trackEventWithType(str, eventSource, copy);
    }

    /**
     * Returns the descriptor's default when the entry is missing, has another type, or fails a
     * required-string check; mismatches are reported as VARIABLE_MISMATCH, while a missing entry
     * is only logged at debug level.
     */
    public <T> T getVariableValue(ApptimizeVar<T> apptimizeVar) {
        boolean z = ConfigProvider.flag;
        Object defaultValue = VariableAccessor.getDefaultValue(apptimizeVar);
        String name = VariableAccessor.getName(apptimizeVar);
        PageEntry variable = this.experimentManager.getVariable(name);
        if (variable == null) {
            Logger.logDebugForced(TAG, strings[55] + Element.describe(name) + strings[66]);
            return (T) defaultValue;
        }
        // Types are compared with equals, so the entry's type must match the descriptor's type
        // exactly.
        if (!variable.getType().equals(VariableAccessor.getType(apptimizeVar))) {
            Logger.logErrorForced(TAG, strings[63] + Element.describe(name) + strings[58] + variable.getType() + strings[57]);
            this.configProvider.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
            return (T) defaultValue;
        }
        // With a required value set, the entry must be a StringValue whose string equals it
        // exactly, or the default is returned.
        String required = VariableAccessor.getRequiredValue(apptimizeVar);
        if (required != null) {
            if (!(variable instanceof StringValue)) {
                Logger.logErrorForced(TAG, strings[64] + Element.describe(name) + strings[62]);
                this.configProvider.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
                return (T) defaultValue;
            }
            String string = ((StringValue) variable).getString();
            if (!required.equals(string)) {
                Logger.logErrorForced(TAG, strings[59] + Element.describe(name) + strings[65] + string + strings[56]);
                this.configProvider.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
                return (T) defaultValue;
            }
        }
        this.experimentManager.enrollByName(name);
        // A non-default entry yields its own value; a default entry yields its value only when the
        // flag read at entry is set, and otherwise the descriptor's default, so isDefault true
        // with the flag false gives defaultValue.
        Object obj = variable.isDefault() ? z ? variable.getValue() : defaultValue : variable.getValue();
        Logger.logInfoForced(TAG, strings[61] + Element.describe(name) + strings[60] + obj + "");
        // In strict mode the flag becomes the negation of the value read at entry, so consecutive
        // calls alternate it.
        if (Logger.strictMode) {
            ConfigProvider.flag = !z;
        }
        return (T) obj;
    }

    /**
     * Each attribute mutator updates the experiment manager first and then asks the settings store
     * to send keys, skipping the send when there is no store.
     */
    public void setAttribute(String str, Object obj) {
        this.experimentManager.setAttribute(str, obj);
        SettingsStore sender = getSettingsStore();
        if (sender != null) {
            sender.sendKeys();
        }
    }

    public void setTypedAttribute(PropertyKey kind, String name, Object value) {
        this.experimentManager.setTypedAttribute(kind, name, value);
        SettingsStore sender = getSettingsStore();
        if (sender != null) {
            sender.sendKeys();
        }
    }

    public void setAttributes(PropertyKey kind, Map<String, Object> map) {
        this.experimentManager.setAttributes(kind, map);
        SettingsStore sender = getSettingsStore();
        if (sender != null) {
            sender.sendKeys();
        }
    }

    public void removeAttributes(PropertyKey kind) {
        this.experimentManager.removeAttributes(kind);
        SettingsStore sender = getSettingsStore();
        if (sender != null) {
            sender.sendKeys();
        }
    }

    public Map<String, Object> getAttributesOf(PropertyKey kind) {
        return this.experimentManager.getAttributesOf(kind);
    }

    public Map<String, ApptimizeTestInfo> getTestInfo() {
        return this.experimentManager.getTestInfo();
    }

    public Map<Long, Map<String, Object>> getExperimentDetails() {
        return this.experimentManager.getExperimentDetails();
    }

    /**
     * Comes from the experiment manager, not from the appKey given to the constructor.
     */
    public String getAppKey() {
        return this.experimentManager.getAppKey();
    }

    public void setRunListener(Apptimize.OnExperimentRunListener onExperimentRunListener) {
        this.experimentManager.setRunListener(onExperimentRunListener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener onExperimentsProcessedListener) {
        this.experimentManager.addProcessedListener(onExperimentsProcessedListener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener onExperimentsProcessedListener) {
        this.experimentManager.removeProcessedListener(onExperimentsProcessedListener);
    }

    /**
     * Every name, defaults included, must be in allowedKeys and have a String value (getProperty
     * gives null for a non-String value); any LookupException escapes unchanged through
     * sneakyThrow.
     */
    public static void validateProperties(Properties properties) throws LookupException {
        try {
            boolean z = ConfigProvider.flag;
            Enumeration<?> propertyNames = properties.propertyNames();
            while (propertyNames.hasMoreElements()) {
                String str = (String) propertyNames.nextElement();
                String property = properties.getProperty(str);
                if (property == null || !allowedKeys.contains(str)) {
                    throw new LookupException(strings[5] + str);
                }
                // Values are trimmed in place, so " 5000 " becomes "5000" and the getters below
                // parse the trimmed text; the caller's Properties is changed.
                properties.setProperty(str, property.trim());
                // When the flag is set, only the first name is checked.
                if (z) {
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A direct key wins and its value is returned without mapping; otherwise the value is mapped
     * through apiKeyMapping, and null comes back when neither key is present.
     */
    public static String getApiKey(Properties properties) {
        try {
            if (properties.containsKey(strings[0])) {
                return properties.getProperty(strings[1]);
            }
        } catch (RuntimeException e) {
            throw e;
        }
        return lookupMapped(properties, strings[2], apiKeyMapping);
    }

    /**
     * Same rule as getApiKey, using serverUrlMapping; an unknown mapped value throws
     * LookupException.
     */
    public static String getServerUrl(Properties properties) throws LookupException {
        try {
            if (properties.containsKey(strings[16])) {
                return properties.getProperty(strings[15]);
            }
        } catch (RuntimeException e) {
            throw e;
        }
        return lookupMapped(properties, strings[14], serverUrlMapping);
    }

    /**
     * Read directly with no mapping; null when the key is absent.
     */
    public static String getAppToken(Properties properties) {
        try {
            if (properties.containsKey(strings[3])) {
                return properties.getProperty(strings[4]);
            }
            return null;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * An absent key gives null; a present value must be a key of map, so value "x" missing from
     * map throws LookupException naming key and value. The mapped result, not the raw property, is
     * returned.
     */
    private static String lookupMapped(Properties properties, String key, Map<String, String> map) {
        try {
            if (properties.containsKey(key)) {
                String value = properties.getProperty(key);
                if (!map.containsKey(value)) {
                    throw new LookupException(strings[69] + key + strings[68] + value);
                }
                return map.get(value);
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null unless a server URL resolves, and errors from getServerUrl propagate. A present
     * value is parsed as a long: "1000" or any negative number becomes 3000 with a warning, "5000"
     * stays 5000, and non-numeric text throws LookupException.
     */
    public static Long getPollInterval(Properties properties) {
        try {
            if (getServerUrl(properties) == null) {
                return null;
            }
            String property = properties.getProperty(strings[10]);
            if (property != null) {
                try {
                    Long l = Long.valueOf(Long.parseLong(property));
                    if (l == null) {
                        return null;
                    }
                    if (l.longValue() < 3000) {
                        l = Long.valueOf(3000);
                        Logger.logWarningForced(TAG, strings[11]);
                    }
                    return l;
                } catch (NumberFormatException e) {
                    throw new LookupException(strings[9]);
                }
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same rules as getPollInterval with its own keys: no server URL gives null, values below 3000
     * are raised to 3000, non-numeric text throws.
     */
    public static Long getSyncInterval(Properties properties) {
        try {
            if (getServerUrl(properties) == null) {
                return null;
            }
            String property = properties.getProperty(strings[8]);
            if (property != null) {
                try {
                    Long l = Long.valueOf(Long.parseLong(property));
                    if (l == null) {
                        return null;
                    }
                    if (l.longValue() < 3000) {
                        l = Long.valueOf(3000);
                        Logger.logWarningForced(TAG, strings[6]);
                    }
                    return l;
                } catch (NumberFormatException e) {
                    throw new LookupException(strings[7]);
                }
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case; an absent key gives null, so callers
     * can tell unset from false.
     */
    public static Boolean getDebugFlag(Properties properties) {
        String property = properties.getProperty(strings[13]);
        try {
            if (property != null) {
                return Boolean.valueOf(property);
            }
            return null;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Returned raw, trimmed only if validateProperties ran first.
     */
    public static String getAppKeyProperty(Properties properties) {
        return properties.getProperty(strings[70]);
    }

    /**
     * Absent means false; "TRUE" gives true, while "yes" or "1" gives false.
     */
    public static boolean isOfflineMode(Properties properties) {
        String property = properties.getProperty(strings[12]);
        try {
            if (property != null) {
                return Boolean.valueOf(property).booleanValue();
            }
            return false;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Same parsing as isOfflineMode, so this is off unless the value is "true" in some case.
     */
    public static boolean isEnabled(Properties properties) {
        String property = properties.getProperty(strings[67]);
        try {
            if (property != null) {
                return Boolean.valueOf(property).booleanValue();
            }
            return false;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Flushes the first storage's cache before the second; if the first flush throws, the second
     * cache is not flushed.
     */
    public void flushCaches() {
        this.apptimizeStorage.getCache().flush();
        this.runtimeStorage.getCache().flush();
    }

    public Context getContext() {
        return this.context;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public ApptimizeOptions getOptions() {
        return this.options;
    }

    public Properties getProperties() {
        return this.properties;
    }

    /**
     * Passing a new PageView makes invokeTest take the variant path, with its info log and
     * enrollment, instead of the default method name, and skips the lookup that runTest does.
     */
    public RuntimeException runTestMethod(ApptimizeTest apptimizeTest, String testName, String methodName) {
        return invokeTest(apptimizeTest, new PageView(testName, methodName, false, null, null), testName, this.experimentManager);
    }

    // Turns an encoded literal into chars; single-character literals get an extra mask
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // The loop body below runs once, since the empty case has already returned.
        if (chars.length == 0) return chars;
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        // Only a one-character array reaches here; decode then XORs that char again with its
        // index-0 key.
        chars[0] ^= 0x4a;
        return chars;
    }

    // XORs each char with a repeating five-value key and interns the result
    private static String decode(char[] chars) {
        if (chars.length == 0) return "";
        // Changes the caller's array in place rather than working on a copy.
        int length = chars.length;
        int index = 0;
        do {
            int key;
            // The key cycles by index mod 5: index 0 uses 8, 4 uses 74, 5 wraps back to 8, 6 uses
            // 3; XOR undoes itself, so running this twice on one array restores it.
            switch (index % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    // Rethrows any throwable unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as an unchecked type, so no throws clause is needed; the
        // cast is erased at runtime, so the original throwable propagates unchanged, and the
        // return type only lets callers write throw before the call.
        throw (T) thrown;
    }
}
