// Stand-in for Splunk Mint crash reporting (not served): writes each exception to the Android log.
package com.splunk.mint;

import android.util.Log;

public class Mint {
    public static void logException(Exception exception) {
        Log.e("Mint", "exception", exception);
    }

    public static void logException(String key, String value, Exception exception) {
        Log.e("Mint", key + ": " + value, exception);
    }
}
