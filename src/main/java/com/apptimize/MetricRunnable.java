/*
 * Task that records one named numeric metric while holding the shared library lock. The run method
 * first passes a verbose log message to the cache, and a true result ends the run. It then warns
 * and stops when the core is not set up or the name is null; otherwise it hands the name and value
 * to the core's trackMetric.
 */
package com.apptimize;

final class MetricRunnable implements Runnable
{
    static final String[] strings;

    final String metricName;
    final double value;

    MetricRunnable(String metricName, double value)
    {
        this.metricName = metricName;
        this.value = value;
    }

    @Override
    public void run()
    {
        // The checks and the trackMetric call all happen under one lock, so any writer of these
        // static fields that takes the same lock cannot change them in between.
        synchronized (Apptimize.lock) {
            if (Apptimize.cache != null && Apptimize.cache.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, strings[1]))
            {
                return;
            }
            // A missing core produces a forced warning, so it is logged whatever the log level.
            if (Apptimize.core == null)
            {
                Logger.logWarningForced(Apptimize.logTag, strings[0]);
                return;
            }
            // The value is not checked, so NaN or infinite doubles reach trackMetric unchanged.
            if (metricName == null)
            {
                Logger.logWarningForced(Apptimize.logTag, strings[2]);
                return;
            }
            Apptimize.core.trackMetric(metricName, value);
        }
    }

    static
    {
        strings = new String[] { decode(""), decode(""), decode("") };
    }

    /**
     * Five-key positional XOR helper with its own keys; empty input returns early because the
     * do/while needs at least one character.
     */
    private static String decode(String encoded)
    {
        if (encoded.length() == 0) return "";
        char[] chars = encoded.toCharArray();
        int index = 0;
        do
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 59;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);
        return new String(chars).intern();
    }
}
