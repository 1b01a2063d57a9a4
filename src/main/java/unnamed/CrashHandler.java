/*
 * Serves as an uncaught-exception handler that writes the error to the Android log with its stack
 * trace. The enabled flag and the engine are only stored here.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;

/**
 * Records errors: those that the engine catches and reports, and those that nothing caught.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static boolean enabled = false;
    public AsgardEngine engine;
    public String appData = "";

    public static void setEnabled(boolean enabled) {
        CrashHandler.enabled = enabled;
    }

    public void setEngine(AsgardEngine engine) {
        this.engine = engine;
    }

    public void setAppData(Activity activity) {
        // appData stays empty until this is called, so an earlier crash line starts without the
        // package name.
        appData = activity.getPackageName();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // The error goes only to the log under the tag AS Bug, tagged with the package name and
        // thread name.
        Log.e("AS Bug", appData + " error in thread " + thread.getName(), error);
    }
}
