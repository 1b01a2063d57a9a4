/*
 * Writes analytics calls to the Android log under the tag AS Analytics, one line per call, instead
 * of sending them anywhere.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;

/**
 * Records analytics events and screen names in the log.
 */
public class AnalyticsListener {
    public static final String TAG = "AS Analytics";

    public void init(Activity activity, String store) {
        Log.i(TAG, "init store=" + store);
    }

    public void setScreenName(Activity activity, String screenName) {
        Log.i(TAG, "screen " + screenName);
    }

    /**
     * Only the name and value are logged; category and action are left out of the line.
     */
    public void logEvent(String name, String category, String action, long value) {
        Log.i(TAG, "event " + name + " value=" + value);
    }
}
