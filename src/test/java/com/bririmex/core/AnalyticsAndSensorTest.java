/*
 * Runs the game under Robolectric to check that screen changes and ad events reach the analytics
 * log and that accelerometer readings are smoothed. The analytics lines are read back from
 * ShadowLog, and the smoothed values from the engine sensor object's private gravity field. The
 * sensor must be listened to only between start and stop.
 */
package com.bririmex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.bririmex.invasion.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.AsgardEngine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsAndSensorTest {

    /**
     * Collects the message text of every log line under the analytics tag.
     */
    static List<String> analytics() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AS Analytics")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void screensAndEventsReachTheAnalyticsListener() {
        Start s = Start.firstStart("positive");
        // The taps and frames are what the asserts below expect to have produced the Game and
        // Pause screens.
        s.tapButton(11);
        s.frames(2);
        s.tapButton(1);
        s.frames(2);
        List<String> lines = analytics();
        assertTrue(lines.toString(), lines.contains("screen Main"));
        assertTrue(lines.toString(), lines.contains("init store=Play"));
        assertTrue(lines.toString(), lines.contains("screen Game"));
        assertTrue(lines.toString(), lines.contains("screen Pause"));
        // An interstitial loaded by the time of the check is logged as an event with value 0.
        assertTrue(lines.toString(), lines.contains("event InterstitialAd_LOADED value=0"));
    }

    @Test
    public void theAccelerometerIsLowPassFilteredBetweenStartAndStop() throws Exception {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(manager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);
        Start s = Start.firstStart("positive");
        // The engine's sensor object is registered for the accelerometer once the activity has
        // started.
        assertTrue(shadow.hasListener(AsgardEngine.instance.sensor, accelerometer));

        send(shadow, accelerometer, 10, 0, -10);
        send(shadow, accelerometer, 0, 5, 0);
        // The expected values match keeping 0.8 of the old value and adding 0.2 of the new one,
        // starting from (10, 0, -10): x 0.8·10 = 8, y 0.2·5 = 1, z 0.8·-10 = -8.
        assertArrayEquals(new float[] {8, 1, -8}, gravity(), 0.001f);

        // Pausing and stopping the activity removes the sensor listener.
        s.controller.pause().stop();
        assertTrue(!shadow.hasListener(AsgardEngine.instance.sensor));
    }

    static void send(ShadowSensorManager shadow, Sensor sensor, float x, float y, float z) throws Exception {
        SensorEvent event = SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build();
        shadow.sendSensorEventToListeners(event);
        // The reading is handled on the view's GL thread.
        float[] before = gravity().clone();
        // Waits up to 200 × 5 ms, one second, for gravity to change; if it never does, the loop
        // ends and a later assertion fails.
        for (int i = 0; i < 200 && java.util.Arrays.equals(before, gravity()); i++) {
            Thread.sleep(5);
        }
    }

    static float[] gravity() throws Exception {
        // Uses the reflection helper of ConsentAndAdsTest to read the private gravity field.
        return (float[]) ConsentAndAdsTest.field(ASSensor.class, AsgardEngine.instance.sensor, "gravity");
    }
}
