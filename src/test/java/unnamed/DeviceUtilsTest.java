/*
 * Sets Robolectric's low-RAM flag on ActivityManager both ways and checks that
 * DeviceUtils.isLowRamDevice returns the same value each time.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void reportsLowRamAsTheSystemDoes() {
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        // Both values are checked, so a method returning a constant fails one of them.
        shadowOf(am).setIsLowRamDevice(true);
        assertTrue(DeviceUtils.isLowRamDevice(am));
        shadowOf(am).setIsLowRamDevice(false);
        assertFalse(DeviceUtils.isLowRamDevice(am));
    }
}
