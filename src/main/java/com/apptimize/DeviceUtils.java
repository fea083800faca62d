/*
 * Static helpers that read package, process, build and preference data and feed a few gate checks.
 * Two checks, isDebugBuild and getDeviceProperty, compute their answer once and keep it in static
 * fields, so later calls skip the work. isRealDevice, isEmulator, isTestBuild and isSpecialBuild
 * all test that one cached property string against entries of the strings table. Every log
 * message, preference key and comparison constant comes from that table, which the static
 * initializer fills before any method can run.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils
{
    /**
     * Filled only by the static initializer; methods index into it by fixed position, so its
     * entries must not be reordered.
     */
    private static final String[] strings;
    public static final String tag;
    /**
     * Holds three entries of strings; a signing certificate passes only if its subject name
     * contains all three.
     */
    private static final Set<String> certificateSubjectChars;
    /**
     * Null until the first isDebugBuild call, then holds that call's result for the rest of the
     * process.
     */
    private static Boolean signatureValid;
    /**
     * Not synchronized, so two threads may both compute the property before one result is stored.
     */
    private static String cachedDeviceProperty;

    public DeviceUtils() {
    }

    /**
     * The result is whatever the reference holds when load returns, so the callback must have set
     * it by then for a non-null result; the apptimize argument is not used.
     */
    public static String getStoredString(Context context, ConfigProvider apptimize) {
        Context applicationContext = context.getApplicationContext();
        AtomicReference reference = new AtomicReference(null);
        reference.set(PreferenceStore.getInstance().getString(applicationContext, DeviceUtils.strings[32], null));
        if(reference.get() == null) {
            PreferenceStore.getInstance().load(applicationContext, new ReferenceCallback(reference));
        }

        return (String) reference.get();
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * The lock makes the first computation happen once; later calls return the cached answer and
     * ignore their context and apptimize arguments.
     */
    public static synchronized boolean isDebugBuild(Context context, ConfigProvider apptimize) {
        if(DeviceUtils.signatureValid == null) {
            DeviceUtils.signatureValid = Boolean.valueOf(DeviceUtils.verifyAppSignature(context, apptimize));
        }

        return DeviceUtils.signatureValid.booleanValue();
    }

    /**
     * Returns true at once when the app's own flags mark it debuggable; otherwise it needs a
     * certificate whose subject contains every entry of certificateSubjectChars.
     */
    private static boolean verifyAppSignature(Context context, ConfigProvider apptimize) {
        boolean exitLoops = Apptimize.exitLoops;
        if((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        }
        catch(PackageManager.NameNotFoundException error) {
            Logger.logWarningForced(DeviceUtils.tag, DeviceUtils.strings[24], error);
            return false;
        }

        CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance(DeviceUtils.strings[21]);
        }
        catch(CertificateException error) {
            Logger.logWarningForced(DeviceUtils.tag, DeviceUtils.strings[23], error);
            return false;
        }

        // When exitLoops is set, only the first signature is examined before giving up.
        Signature[] signatures = packageInfo.signatures;
        int index = 0;
        while(index < signatures.length) {
            try {
                X509Certificate cert = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(signatures[index]
                        .toByteArray()));
                // split("") breaks the subject into one-character strings, so containsAll tests
                // single characters; order and repeats in the subject do not matter.
                HashSet<String> subjectChars = new HashSet<String>(Arrays.asList(cert.getSubjectX500Principal().getName()
                        .split("")));
                if(subjectChars.containsAll(DeviceUtils.certificateSubjectChars)) {
                    return true;
                }

                // A rejected certificate is reported only when the package is debuggable and a
                // provider is given.
                if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && apptimize != null) {
                    apptimize.getErrorReporter().report(ErrorCode.SIGNING_CERTIFICATE, new CertificateInfo(cert));
                }
            }
            catch(CertificateException error) {
                // A certificate that fails to parse is logged and skipped; the loop goes on to the
                // next signature.
                Logger.logWarning(DeviceUtils.tag, DeviceUtils.strings[22], error);
            }

            ++index;
            if(exitLoops) {
                break;
            }
        }

        return false;
    }

    public static String resolveDeviceName(ApptimizeOptions options, String deviceId) {
        if(options.getDeviceName() != null) {
            return options.getDeviceName();
        }

        // deviceId must have at least six characters or substring throws; for deviceId "abcdef123"
        // and model MODEL the name is "MODEL abcdef".
        return Build.MODEL + " " + deviceId.substring(0, 6);
    }

    /**
     * Builds a five-key object: two fixed table values, the OS release, the given flag and the app
     * version name, which falls back to a table value when the package lookup fails.
     */
    public static JSONObject createDeviceInfoJson(Context context, boolean eyeAuth) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(DeviceUtils.strings[39], DeviceUtils.strings[38]);
        json.put(DeviceUtils.strings[40], DeviceUtils.strings[41]);
        json.put(DeviceUtils.strings[36], Build.VERSION.RELEASE);
        json.put(DeviceUtils.strings[37], eyeAuth);
        json.put(DeviceUtils.strings[42], DeviceUtils.getAppVersionName(context));
        return json;
    }

    public static String getSystemProperty() {
        // Returns strings[20] when the JVM property named by strings[19] is unset.
        return System.getProperty(DeviceUtils.strings[19], DeviceUtils.strings[20]);
    }

    public static String getDeviceProperty(ConfigProvider apptimize) {
        String property;
        if(DeviceUtils.cachedDeviceProperty != null) {
            return DeviceUtils.cachedDeviceProperty;
        }

        // Try reading the property through reflection first, then fall back to an external command.
        try {
            // Calls a static method by reflection (hence the null receiver) that takes one String,
            // passing strings[5]; any of the four caught failures falls through to the command
            // below.
            property = (String) Class.forName(DeviceUtils.strings[12]).getMethod(DeviceUtils.strings[10], String.class)
                    .invoke(null, DeviceUtils.strings[5]);
            DeviceUtils.cachedDeviceProperty = property;
            return property;
        }
        catch(ClassNotFoundException error) {
            Logger.logInfo(DeviceUtils.tag, DeviceUtils.strings[7], error);
        }
        catch(NoSuchMethodException error) {
            Logger.logInfo(DeviceUtils.tag, DeviceUtils.strings[13], error);
        }
        catch(IllegalAccessException error) {
            Logger.logError(DeviceUtils.tag, DeviceUtils.strings[9], error);
        }
        catch(InvocationTargetException error) {
            Logger.logError(DeviceUtils.tag, DeviceUtils.strings[6], error);
        }

        try {
            // Only the first line of the command's output is used; the process is destroyed after
            // the reader closes, whether or not reading succeeded.
            Process process = Runtime.getRuntime().exec(DeviceUtils.strings[8]);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                property = reader.readLine();
            } finally {
                process.destroy();
            }
            if (property == null) {
                // An empty output stream gives null from readLine, so the JVM property is used
                // instead.
                property = DeviceUtils.getSystemProperty();
            }
            DeviceUtils.cachedDeviceProperty = property;
            return property;
        }
        catch(IOException error) {
            Logger.logError(DeviceUtils.tag, DeviceUtils.strings[11], error);
            // This path dereferences apptimize, so callers that may reach it must pass a non-null
            // provider.
            apptimize.getErrorReporter().report(ErrorCode.PROPERTY_READ_FAILED);
            property = DeviceUtils.getSystemProperty();
            DeviceUtils.cachedDeviceProperty = property;
            return property;
        }
    }

    public static boolean isRealDevice(ConfigProvider apptimize) {
        String property = DeviceUtils.getDeviceProperty(apptimize);
        // True only when the property starts with strings[27], differs from strings[26], and
        // isEmulator is false; a property failing the prefix test returns false without calling
        // isEmulator.
        return !property.startsWith(DeviceUtils.strings[27]) || property.equals(DeviceUtils.strings[26]) ? false : !DeviceUtils
                .isEmulator(apptimize);
    }

    public static boolean isEmulator(ConfigProvider apptimize) {
        String property = DeviceUtils.getDeviceProperty(apptimize);
        return property.equals(DeviceUtils.strings[1]) || property.startsWith(DeviceUtils.strings[0]);
    }

    public static boolean isTestBuild(ConfigProvider apptimize) {
        return DeviceUtils.getDeviceProperty(apptimize).endsWith(DeviceUtils.strings[25]);
    }

    public static boolean isSpecialBuild(ConfigProvider apptimize) {
        return DeviceUtils.getDeviceProperty(apptimize).equals(DeviceUtils.strings[29]);
    }

    /**
     * identifier is set to the empty string first, so callers always get a non-null identifier,
     * even below API level 14, where loading is skipped.
     */
    public static PairingInfo createState(Context context) {
        PairingInfo state = new PairingInfo();
        state.identifier = "";
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return state;
        }

        return PairingInfoLoader.load(context, state);
    }

    public static boolean validateToken(Context context, String token, PairingInfo state, ConfigFetcher config_fetcher, ConfigProvider apptimize) {
        // A stored true under strings[15] bypasses every check; the success write below uses a
        // different key, strings[18].
        if(PreferenceStore.getInstance().getBoolean(context, DeviceUtils.strings[15], false)) {
            Logger.logDebug(DeviceUtils.tag, DeviceUtils.strings[17]);
            return true;
        }

        String url = state.identifier;
        // The token must end with the first 12 characters of the identifier; for identifier
        // "0123456789abXYZ" the token needs the suffix "0123456789ab". Shorter identifiers fail at
        // once.
        if(url.length() < 12 || !token.endsWith(url.substring(0, 12))) {
            return false;
        }

        AtomicBoolean valid = new AtomicBoolean(false);
        Future future = ThreadPools.threadPool.submit(new TokenValidationTask(url, config_fetcher, context, apptimize, valid));
        try {
            // Blocks the caller until the task finishes; the task reports its verdict only through
            // the shared AtomicBoolean.
            future.get();
        }
        catch(InterruptedException error) {
            // Restores the interrupt flag before wrapping, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(error);
        }
        catch(ExecutionException error) {
            throw new RuntimeException(error);
        }

        if(valid.get()) {
            PreferenceStore.getInstance().putBoolean(context, DeviceUtils.strings[18], true);
            return true;
        }

        Logger.logError(DeviceUtils.tag, DeviceUtils.strings[16] + url);
        return false;
    }

    public static boolean isMainProcess(Context context) {
        boolean mainProcess = false;
        try {
            // Compares the manifest's default process name with the running process name; an empty
            // name from getCurrentProcessName makes this false.
            if(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.processName.equals(DeviceUtils
                            .getCurrentProcessName(context))) {
                mainProcess = true;
            }
        }
        catch(PackageManager.NameNotFoundException ignore) {
            Logger.logErrorForced(DeviceUtils.tag, DeviceUtils.strings[14]);
        }

        return mainProcess;
    }

    /**
     * Looks for any declared activity whose process differs from the application's default
     * process.
     */
    public static boolean hasCrossProcessActivity(Context context) {
        boolean exitLoops = Apptimize.exitLoops;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activities = packageInfo.activities;
            if(activities == null) {
                return false;
            }

            int count = activities.length;
            for(int index = 0; index < count; ++index) {
                if(!activities[index].processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }

                if(exitLoops) {
                    break;
                }
            }
        }
        catch(PackageManager.NameNotFoundException ignore) {
            Logger.logErrorForced(DeviceUtils.tag, DeviceUtils.strings[28]);
            // A failed package lookup is answered with true, the answer that assumes other
            // processes exist.
            return true;
        }

        return false;
    }

    public static String getCurrentProcessName(Context context) {
        boolean exitLoops = Apptimize.exitLoops;
        // Finds this process among the running ones by matching its pid; with exitLoops set only
        // the first entry is checked.
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager)context.getSystemService(DeviceUtils.strings[35])).getRunningAppProcesses();
        if(processes == null) {
            Logger.logWarningForced(DeviceUtils.tag, DeviceUtils.strings[33]);
            return "";
        }

        for(ActivityManager.RunningAppProcessInfo info : processes) {
            if(info.pid == android.os.Process.myPid()) {
                return info.processName;
            }

            if(exitLoops) {
                break;
            }
        }

        Logger.logWarningForced(DeviceUtils.tag, DeviceUtils.strings[34]);
        return "";
    }

    /**
     * serviceName must match ServiceInfo.name exactly; an empty string is returned when no service
     * matches or the lookup fails.
     */
    public static String getServiceProcessName(Context context, String serviceName) {
        boolean exitLoops = Apptimize.exitLoops;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if(packageInfo != null && packageInfo.services != null) {
                ServiceInfo[] services = packageInfo.services;
                int count = services.length;
                for(int index = 0; index < count; ++index) {
                    if(services[index].name != null && services[index].name.equals(serviceName)) {
                        return services[index].processName;
                    }

                    if(exitLoops) {
                        break;
                    }
                }
            }

            Logger.logWarningForced(DeviceUtils.tag, DeviceUtils.strings[4] + serviceName + DeviceUtils.strings[3]);
            return "";
        }
        catch(PackageManager.NameNotFoundException ignore) {
            Logger.logErrorForced(DeviceUtils.tag, DeviceUtils.strings[2]);
            return "";
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException error) {
            Logger.logError(DeviceUtils.tag, DeviceUtils.strings[31], error);
            return DeviceUtils.strings[30];
        }
    }

    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        // Only the first character is uppercased; "acme" with model MODEL gives "Acme MODEL". An
        // empty manufacturer string would make charAt throw.
        if(Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isActivityExplicitlyEnabled(Activity activity) {
        // A null activity gives false; isAnnotationPresent sees only annotations retained at
        // runtime.
        if(activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class)) {
            return true;
        }

        return false;
    }

    static {
        // Decodes the obfuscated string table with a repeating five-value XOR key.
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "" };
        // Each character is XORed with one of five values chosen by its position mod 5, so the
        // pattern repeats every five characters; position 7, for example, uses the case-2 value.
        String[] decoded = new String[encoded.length];
        for(int index = 0; index < encoded.length; ++index) {
            char[] chars = encoded[index].toCharArray();
            for(int position = 0; position < chars.length; ++position) {
                int key;
                switch(position % 5) {
                    case 0: {
                        key = 75;
                        break;
                    }
                    case 1: {
                        key = 76;
                        break;
                    }
                    case 2: {
                        key = 37;
                        break;
                    }
                    case 3: {
                        key = 33;
                        break;
                    }
                    default: {
                        key = 22;
                        break;
                    }
                }

                chars[position] = (char) (chars[position] ^ key);
            }

            // Interning makes every table entry the canonical instance of its string value.
            decoded[index] = new String(chars).intern();
        }

        strings = decoded;
        tag = DeviceUtils.class.getSimpleName();
        // Uses the last three table entries, so the table must hold at least 46 entries.
        certificateSubjectChars = new HashSet<String>(Arrays.asList(new String[] {
                decoded[45],
                decoded[43],
                decoded[44] }));
        signatureValid = null;
        cachedDeviceProperty = null;
    }
}
