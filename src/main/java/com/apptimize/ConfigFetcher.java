/*
 * Sends HTTP requests for configuration data and hands each outcome to a ResponseCallback. Each
 * public fetch method wraps its arguments in an action object and passes it to request. request
 * opens the connection, applies the headers, optionally writes a body, and then picks onSkipped,
 * onNotModified, onSuccess or onFailure from the response code. Every fetch method and request
 * synchronize on the same instance, so the requests made through one fetcher run one at a time.
 * Header names, header values, the charset and the log messages all come from a string table that
 * is decoded once at class load.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs HTTP requests and passes the outcome to callbacks.
 */
public class ConfigFetcher {
    static final String logTag = ConfigFetcher.class.getSimpleName();
    final HttpClient httpClient;
    final Random random;
    final String apiKey;
    private final ConfigProvider configProvider;
    private final ViewRegistry viewRegistry;
    private final DeviceInfo deviceInfo;
    // Non-zero makes handled 200 and 304 responses continue into the failure path
    public static int mode;
    /**
     * Filled by the static initializer below, with each entry at the same index as its source in
     * encoded; every lookup in this class reads it by index.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // XORs each character with a rotating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded values share one String instance.
        return new String(chars).intern();
    }

    public ConfigFetcher(HttpClient httpClient, Random random, DeviceInfo deviceInfo, String apiKey, ConfigProvider configProvider, ViewRegistry viewRegistry) {
        this.httpClient = httpClient;
        this.random = random;
        this.deviceInfo = deviceInfo;
        this.apiKey = apiKey;
        this.configProvider = configProvider;
        this.viewRegistry = viewRegistry;
    }

    private JSONObject parseStream(InputStream inputStream) {
        try {
            // Reads the whole stream before parsing and decodes the bytes with the charset named
            // by strings[0]. A read error leaves as an unchecked throw, while malformed JSON is
            // only logged and yields null, so callers must handle a null result.
            String rawResponse = new String(IoUtils.readFully(inputStream), strings[0]);
            try {
                return new JSONObject(rawResponse);
            } catch (JSONException e) {
                Logger.logDebug(logTag, strings[1], e);
            }
            return null;
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    private void applyHeaders(HttpURLConnection connection, String extraHeaderValue) {
        // Combines the device identifier and the platform description into one header value,
        // placed between two fixed fragments.
        String headerValue = strings[6]
                + deviceInfo.identifier
                + strings[8]
                + Platform.describe();

        connection.setRequestProperty(strings[4], headerValue);
        connection.setRequestProperty(strings[2], apiKey);
        connection.setRequestProperty(strings[9], strings[7]);
        connection.setRequestProperty(strings[10], strings[3]);
        // The extra header is sent only when the action carries a value for it; null leaves the
        // header out entirely.
        if (extraHeaderValue != null) {
            connection.setRequestProperty(strings[5], extraHeaderValue);
        }
    }

    /**
     * Results reach the caller only through callback, never through a return value; the fetch
     * methods pick the action and callback.
     */
    private synchronized <T> void request(ResponseParser<T> action, ResponseCallback<T> callback) {
        // Read once into a local, so a change to the static field while the request runs cannot
        // alter which callbacks fire.
        int mode = ConfigFetcher.mode;
        // When the registry reports disabled, no connection is opened and only onSkipped is
        // called.
        if (viewRegistry.isDisabled()) {
            callback.onSkipped();
            return;
        }
        Logger.logVerbose(logTag, strings[14] + action.path + strings[19] + action.endpoint);
        HttpURLConnection connection = null;
        try {
            connection = openConnection(new URL(action.endpoint));
            applyHeaders(connection, action.apiKey);
            // The default method is set first and is replaced below only when the action has a
            // body.
            connection.setRequestMethod(strings[20]);
            // The action's contentType value is what gets written as the request body, after
            // conversion by IoUtils.toBytes.
            if (action.contentType != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod(strings[18]);
                connection.setRequestProperty(strings[23], strings[22]);
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                byte[] buffer = IoUtils.toBytes(action.contentType);
                // An empty body is reported to the error reporter but is still sent; the request
                // is not aborted.
                if (buffer.length == 0) {
                    this.configProvider.getErrorReporter().report(ErrorCode.EMPTY_REQUEST_BODY);
                }
                outputStream.write(buffer);
                outputStream.flush();
                outputStream.close();
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Logger.logDebugForced(logTag, strings[13] + action.path);
                callback.onNotModified();
            } else if (code == HttpURLConnection.HTTP_OK) {
                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                // The connection is handed to onSuccess while it is still open, and the finally
                // block disconnects it after the callback returns, so callbacks must read what
                // they need from it before returning.
                callback.onSuccess(action.parse(inputStream), connection);
            }
            // Any code other than 304 or 200, for example 500, is logged with that code and
            // reported through onFailure.
            if ((code != HttpURLConnection.HTTP_NOT_MODIFIED && code != HttpURLConnection.HTTP_OK) || mode != 0) {
                Logger.logWarningForced(logTag, strings[12] + action.path + strings[11] + code);
                callback.onFailure();
            }
        } catch (MalformedURLException e) {
            Logger.logWarning(logTag, strings[21] + action.path + strings[17], e);
            callback.onFailure();
        } catch (IOException e) {
            Logger.logWarning(logTag, strings[16] + action.path + strings[15], e);
            callback.onFailure();
        } finally {
            // connection is still null if building the URL or opening the connection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public HttpURLConnection openConnection(URL url) {
        try {
            return (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Blocks for the whole request and returns whatever the callback stored in ref, or null if it
     * never stored a connection.
     */
    public synchronized HttpURLConnection fetchConnection(String path, String data) {
        AtomicReference<HttpURLConnection> ref = new AtomicReference<>();
        request(new ConnectionAction(this, path, data), new ConnectionCallback(this, ref));
        return ref.get();
    }

    public synchronized void fetchKeys(String path, ResponseCallback<Set<String>> callback) {
        request(new KeysAction(this, path), callback);
    }

    public synchronized void fetchConfig(String path, String data, ResponseCallback<JSONObject> callback) {
        request(new ConfigAction(this, path, data), callback);
    }

    public synchronized void fetchVariants(String path, String data, ResponseCallback<JSONObject> callback) {
        request(new VariantsAction(this, path, data), callback);
    }

    // Static access to the private stream parser
    static JSONObject parseResponse(ConfigFetcher fetcher, InputStream stream) {
        // Lets the action classes, which are constructed with this fetcher, parse a response body
        // under the same charset and null-on-bad-JSON rules.
        return fetcher.parseStream(stream);
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so the compiler accepts throwing
        // any Throwable. The RuntimeException return type lets callers write throw
        // rethrowUnchecked(e) to end the branch.
        throw (T) thrown;
    }
}
