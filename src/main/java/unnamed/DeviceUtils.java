package unnamed;

import android.app.ActivityManager;
import android.os.Build;

/**
 * Utils for dealing with device features such as hardware support.
 */
public final class DeviceUtils {

    /**
     * Determine if the device reports itself as a low RAM device.
     * Always false below API 19.
     */
    public static boolean isLowRamDevice(ActivityManager am) {
        // isLowRamDevice exists only from API 19 (KITKAT), so older devices always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return am.isLowRamDevice();
        }
        return false;
    }

}
