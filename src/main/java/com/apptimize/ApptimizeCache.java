/*
 * Decides at construction whether forced diagnostic logging is on for this device and process, and
 * keeps that answer for the logging calls. The constructor loads a stored config and baseline
 * under keys built from the process name, reads and deletes a per-process cache file, and adds the
 * device to a stored device list when one of several conditions holds. It then reads a blocked
 * list and an override list from PreferenceStore. A server response can later turn logging on
 * through applyServerResponse, and flushPending reports the loaded config and recorded state once
 * through the provider's error reporter.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApptimizeCache
{
    private static final String TAG = ApptimizeCache.class.getSimpleName();

    private final Context appContext;
    private final boolean verboseLogging;

    private final File cacheFile;
    private final boolean isBlocked;
    
    private String processName = "";
    
    CachedConfig latestResponse = null;
    CachedConfig baselineResponse = null;
    private String cachedState = null;
    
    private boolean enabled = false;
    private boolean isOverridden = false;

    public ApptimizeCache(Context context, ConfigProvider provider, boolean forLogging, boolean onlyHandleSecondaryProcesses)
    {
        // The flag is read once here and steers the process lookup loop below.
        boolean flag = Apptimize.flowFlag;
        appContext = context.getApplicationContext();
        // verboseLogging holds the onlyHandleSecondaryProcesses argument, and logMessage later
        // uses it to choose the message prefix.
        verboseLogging = onlyHandleSecondaryProcesses;
        // When both arguments are false, logging is enabled at once and no storage is read. The
        // final fields are still assigned because Java requires it before returning, and
        // processName stays empty.
        if(!verboseLogging && !forLogging)
        {
            isBlocked = false;
            cacheFile = null;
            cachedState = null;
            isOverridden = false;
            enabled = true;
            return;
        }
        if(forLogging)
        {
            try{
                int myPid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) context.getSystemService(LBLS[17]);
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == myPid) {
                        processName = processInfo.processName;
                        if(!flag)break;
                        Logger.flowToggle = !Logger.flowToggle;
                    }
                    if(flag)break;
                }
            } catch (Exception ex){}
        }

        // These loads must come after the process lookup because configKey and settingKey depend
        // on processName.
        latestResponse = ConfigStorage.loadConfig(context, provider, configKey());
        if (latestResponse != null){Logger.logDebugLocal(TAG, LBLS[23]
                        + latestResponse.getTimestamp().getTime() + " " + latestResponse.getTimestamp() + LBLS[15]+latestResponse.getData());}
        baselineResponse = ConfigStorage.loadBaseline(context, provider, settingKey());
        if (baselineResponse != null){Logger.logDebugLocal(TAG, LBLS[24] + baselineResponse.getTimestamp().getTime() + " " + baselineResponse.getTimestamp());}
        
        cacheFile = new File(context.getCacheDir(), cacheFileName());
        // A cache file that holds data becomes cachedState, and the device is recorded. The file
        // is then deleted so the next construction does not record it again.
        cachedState = readCacheFile();
        if(cachedState != null)
        {
            recordCurrentDevice();
            cacheFile.delete();
        }
        
        // Record the device when the stored data begins with the marker entry
        if(latestResponse != null &&
                latestResponse.getData() != null &&
                latestResponse.getData().length() > 0)
        {
            // Compares the first element of splitting the data on an empty pattern against one
            // table entry.
            String[] pieces = latestResponse.getData().split("");
            if (pieces.length > 0 && pieces[0].equals(LBLS[20])) {
                cachedState = LBLS[19];
                recordCurrentDevice();
            }
        }
        
        // The device is recorded only if nothing was recorded above, both responses loaded, and
        // the latest timestamp is less than one minute past the baseline. For example, a baseline
        // of 100000 ms and a latest of 150000 ms gives 150000 >= 160000, which is false, so it is
        // recorded; a latest of 160000 is not.
        if (cachedState != null       // already recorded
                || latestResponse == null
                || baselineResponse == null
                || latestResponse.getTimestamp().getTime() >= baselineResponse.getTimestamp().getTime() + 60000L) {
        } else { // stored data is older than the baseline
            cachedState = LBLS[22];
            recordCurrentDevice();
        }

        // Check the blocked device list
        Set<String> blockedDevices = loadDeviceSet(LBLS[18]);
        // isBlocked is fixed for the life of this object.
        isBlocked = blockedDevices.contains(DeviceIds.getDeviceId());
        Logger.logDebugLocal(TAG, LBLS[16] + isBlocked + LBLS[25] + blockedDevices);
        
        // Also check the overridden list
        Set<String> allowedDevices = loadDeviceSet(LBLS[21]);
        isOverridden = allowedDevices.contains(DeviceIds.getDeviceId());
        // This replaces the earlier default, so enabled is true here only for devices on the
        // override list.
        enabled = isOverridden;
    }

    /**
     * Returns the first token the Scanner reads with the table's charset and delimiter. A missing
     * file, a read error or an empty file (next() throws) gives null, and the Scanner is always
     * closed.
     */
    public String readCacheFile()
    {
    	if(!cacheFile.exists())
    	{
    		return null;
    	}
        Scanner scanner = null;
        try
        {
            scanner = new Scanner(cacheFile, LBLS[1]);
            return scanner.useDelimiter(LBLS[2]).next();
        }
        catch (Exception ex)
        {
            Logger.logDebugLocal(TAG, LBLS[0] + ex);
            return null;
        }
        finally
        {
            if (scanner != null)
            {
                scanner.close();
            }
        }
    }

    /**
     * Reads the device set under one key, adds this device, and saves the set as a JSON array
     * under another key. Because it is a Set, repeat calls do not duplicate the id.
     */
    private void recordCurrentDevice()
    {
        String deviceId = DeviceIds.getDeviceId();
        Logger.logWarningForced(TAG, LBLS[12] + cachedState);

        Set<String> disabledDevices = loadDeviceSet(LBLS[14]);
        disabledDevices.add(deviceId);
        saveSetting(LBLS[13], (new JSONArray(disabledDevices)).toString());
    }

    /**
     * The enabling set is parsed before the save, so the finally block can still use it if saving
     * throws.
     */
    public void applyServerResponse(JSONObject response)
    {
        Set<String> disableDevices = parseStringSet(response, LBLS[10]);
        try
        {
            // Save the new list
            Set<String> newDevices = parseStringSet(response, LBLS[9]);
            saveSetting(LBLS[11], (new JSONArray(newDevices)).toString());
        }
        finally
        {
            if (disableDevices.contains(DeviceIds.getDeviceId()))
            {
                // Enable the device and notify only if it was not enabled before
                boolean prevEnabled;
                // The read and the writes share one lock, so only one caller sees the change from
                // false to true.
                synchronized (this)
                {
                    prevEnabled = enabled;
                    enabled = true;
                    isOverridden = true;
                }
                // The notification runs outside the lock and only on that change, so repeated
                // responses notify once.
                if(!prevEnabled)
                {
                	Apptimize.onLoggingEnabled();
                }
            }
        }
    }

    private String cacheFileName()
    {
        // Both names end with the device id. Only the prefix and the optional process name differ.
        return processName.equals("") ? (LBLS[31] + DeviceIds.getDeviceId())
                : (LBLS[32] +processName + "" + DeviceIds.getDeviceId());
    }

    private String configKey()
    {
        return processName.equals("") ? LBLS[8] : LBLS[7]+ processName;
    }

    private String settingKey()
    {
        return processName.equals("") ? LBLS[5] : LBLS[6]+processName;
    }

    public synchronized boolean isEnabled()
    {
        return enabled;
    }

    public String getCacheFilePath(Context context)
    {
    	return ConfigStorage.getStorageFile(context, configKey()).getAbsolutePath();
    }

    public synchronized void setEnabled(boolean isEnabled)
    {
        enabled = isEnabled;
    }
    
    /**
     * Returns whether the message was logged. It checks enabled under the lock, but isOverridden
     * is read without it.
     */
    public boolean logMessage(ApptimizeOptions.LogLevel level, String tag, String message){
        boolean flag = Apptimize.flowFlag;
        if (isEnabled())
        {
            String msg;
            if (isOverridden && !flag)
            {
                // Overridden devices get the device id in the prefix, unless the flag is set.
                msg = LBLS[29]+DeviceIds.getDeviceId()+LBLS[30] + message;
            } else {
                msg = (verboseLogging && !flag ? LBLS[27] : LBLS[28]) + message;
            }

            // Without the flow flag only the matching level logs; with it, the following levels log too
            switch (level)
            {
                case VERBOSE:
                    Logger.logVerboseForcedLocal(tag, msg);
                    if (!flag) break;
                case DEBUG:
                    Logger.logDebugForcedLocal(tag, msg);
                    if (!flag) break;
                case INFO:
                    Logger.logInfoForcedLocal(tag, msg);
                    if (!flag) break;
                case WARNING:
                    Logger.logWarningForcedLocal(tag, msg);
                    if (!flag) break;
                case ERROR:
                    Logger.logErrorForcedLocal(tag, msg);
                    break;
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * FileOutputStream truncates, so the file is replaced, not appended to. An unsupported charset
     * is an IOException and also gives false. A failed close returns false from the finally block
     * even after a successful write.
     */
    public synchronized boolean writeCacheFile(String contents)
    {
        FileOutputStream stream = null;
        try
        {
            stream = new FileOutputStream(cacheFile);
            byte[] encodedText = contents.getBytes(LBLS[26]);
            stream.write(encodedText, 0, encodedText.length);
            stream.flush();
        }
        catch (IOException ex)
        {
            return false;
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ex)
                {
                    return false;
                }
            }
        }
        return true;
    }
    
    public synchronized void clearCache()
    {
        // The result of delete() is ignored, so a missing file is not an error.
        cacheFile.delete();
    }
    
    /*
     * True when the device is neither blocked nor enabled
     */
    synchronized public boolean isAllowed()
    {
        return (!isBlocked && !enabled);
    }

    /**
     * A missing value gives an empty set. On malformed JSON the error is logged, and the elements
     * added before the failure are kept. With the flag set, only the first element is read.
     */
    private synchronized Set<String> loadDeviceSet(String key)
    {
        boolean flag = Apptimize.flowFlag;
        Set<String> devices = new HashSet<String>();
        String raw = PreferenceStore.getInstance().getString(appContext, key, null);
        if (raw != null)
        {
            try
            {
                JSONArray deviceList = new JSONArray(raw);
                for (int i = 0; i < deviceList.length(); ++i)
                {
                    devices.add(deviceList.getString(i));
                    if(flag){break;}
                }
            }
            catch (JSONException ex)
            {
                Logger.logError(TAG, LBLS[33], ex);
            }
        }
        return devices;
    }

    private synchronized void saveSetting(String key, String jsonList)
    {
    	PreferenceStore.getInstance().putString(appContext, key, jsonList);
    }

    private static Set<String> parseStringSet(JSONObject profile, String key)
    {
        boolean flag = Apptimize.flowFlag;
        Set<String> stringSet = new HashSet<String>();
        // optJSONArray gives null for a missing or non-array value, which yields an empty set.
        // Elements that fail are logged and skipped.
        JSONArray myArray = profile.optJSONArray(key);
        if (myArray != null)
        {
            for (int i = 0; i < myArray.length(); ++i)
            {
                try
                {
                    stringSet.add(myArray.getString(i));
                }
                catch (JSONException ex)
                {
                    Logger.logError(TAG, LBLS[34], ex);
                }
                if(flag){break;}
            }
        }
        return stringSet;
    }

    /**
     * latestResponse is cleared after its report so it is sent once. cachedState is not cleared
     * and is reported on every call.
     */
    public void flushPending(ConfigProvider provider)
    {
        if (latestResponse != null)
        {
            Map<String, String> err = new HashMap<String, String>();
            if (latestResponse.getData()!=null && latestResponse.getData().length()>0)
            {
                err.put(LBLS[3], latestResponse.getData());
            }
            provider.getErrorReporter().report(ErrorCode.LOADED_CONFIG, err);
            latestResponse = null;
        }
        if (cachedState != null && cachedState.length()!=0)
        {
            Map<String, String> err = new HashMap<String, String>();
            err.put(LBLS[4], cachedState);
            provider.getErrorReporter().report(ErrorCode.DEVICE_DISABLED, err);
            // Without the flag, a reported cachedState ends the method, so the blocked report
            // below is skipped.
            if(!Apptimize.flowFlag){return;}
        }

        if (isBlocked)
        {
            provider.getErrorReporter().report(ErrorCode.DEVICE_DISABLED);
        }
    }

    public static void cleanStaleFiles(Context context, ConfigProvider provider)
    {
        boolean flag = Apptimize.flowFlag;
        // listFiles gives null when the directory is missing, which the check below covers.
        File[] files = ConfigStorage.getStorageDir(context).listFiles();
        if(files!=null && files.length>0)
        {
        for (File file : files)
        {
            if(file.getName().startsWith(LBLS[36]) || file.getName().startsWith(LBLS[37]) || file.getName().startsWith(LBLS[35]))
            {
            	// Each matching name is passed as the key to loadConfig, and the result is
            	// discarded. With the flag set, only the first listed file is examined.
            	ConfigStorage.loadConfig(context, provider, file.getName());
            }
            if(flag){break;}
        }
        }
    }
    
    /**
     * The static initializer fills the table at class initialization, before any constructor or
     * method can read it.
     */
    private static final String[] LBLS;
    static {
        // XOR-decode the string table
        String[] encoded = {"", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int k = 0; k < encoded.length; ++k) {
            char[] chars = encoded[k].toCharArray();
            for (int j = 0; j < chars.length; ++j) {
                // The key cycles through five values by position: characters 0, 5, 10 use 77,
                // characters 1, 6 use 85, and so on. XOR with the same cycle restores the input,
                // so the same loop both encodes and decodes.
                chars[j] = (char) (chars[j] ^ ((j%5==0)?77 :
                    ((j%5==1)?85 :((j%5==2)?73 :
                    ((j%5==3)?121:67)))));
            }
            // Interning makes each decoded entry the shared instance of any equal string.
            decoded[k] = new String(chars).intern();
        }
        LBLS = decoded;
    }
}
