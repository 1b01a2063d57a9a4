/*
 * Reads the accelerometer, smooths its readings with a low-pass filter to estimate gravity, and
 * passes the result to ASNativeCore.sensorChanged. start and stop register and unregister this
 * listener. Each event's values are copied and handed to the engine view's queueEventAfterInit, so
 * filtering and forwarding run in the queued task rather than in the sensor callback. The gravity
 * array holds the filter state and is reseeded from the first reading after each start.
 */
package com.bririmex.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import unnamed.AsgardEngine;

public class ASSensor implements SensorEventListener {
    /**
     * Filtered gravity estimate for x, y and z, kept from one event to the next.
     */
    private final float[] gravity = new float[3];
    private Sensor m_accelerometer;
    private SensorManager m_sensorManager;
    /**
     * When true, the next reading seeds the filter directly instead of being blended with stale
     * values.
     */
    private boolean m_resetValues = true;

    /**
     * Looks up the sensor service and the default accelerometer only on the first call; if either
     * is missing it stays null, and later calls do not try again.
     */
    private void initInt() {
        if (!m_firstInit) return;
        m_firstInit = false;
        m_sensorManager = (SensorManager) AsgardEngine.instance.getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (m_sensorManager != null) m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    boolean m_firstInit = true;

    /** prüft ob Gerät einen Beschleunigungs Sensor hat */
    public boolean hasSensor() {
        initInt();

        if (m_sensorManager == null) return false;
        //noinspection RedundantIfStatement
        if (m_accelerometer == null) return false;

        return true;
    }

    /** reagiert auf neue Messwerte von Beschleunigungs Sensot*/
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Ignores readings from any sensor other than the accelerometer found at init.
        if (event.sensor != m_accelerometer) return;
        try {
            // The framework reuses the event object, so its values are copied before queueing.
            final float[] values = event.values.clone();
            // If the engine or its view is not available, the reading is dropped.
            if (AsgardEngine.instance != null) if (AsgardEngine.instance.getView() != null) AsgardEngine.instance.getView().queueEventAfterInit(() -> {
                try {
                    // alpha is calculated as t / (t + dT)
                    // with t, the low-pass filter's time-constant
                    // and dT, the event delivery rate

                    final float alpha = 0.8f;
                    float x = values[0];
                    float y = values[1];
                    float z = values[2];

                    if (!m_resetValues) {
                        // Isolate the force of gravity with the low-pass filter.
                        gravity[0] = alpha * gravity[0] + (1 - alpha) * x;
                        gravity[1] = alpha * gravity[1] + (1 - alpha) * y;
                        gravity[2] = alpha * gravity[2] + (1 - alpha) * z;
                    } else {
                        m_resetValues = false;
                        gravity[0] = x;
                        gravity[1] = y;
                        gravity[2] = z;
                    }
                    float gx = gravity[0];
                    float gy = gravity[1];
                    float gz = gravity[2];

                    try {
                        // Errors thrown by the native callback are reported; any other failure
                        // inside the task is ignored.
                        ASNativeCore.sensorChanged(gx, gy, gz);
                    } catch (Exception e) {
                        AsgardEngine.reportError(e);
                    }
                } catch (Exception e) {

                }

            });
        } catch (Exception e) {

        }

    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /** startet Messwerte abfrage*/
    public void start() {
        initInt();
        if (!hasSensor()) return;

        m_resetValues = true;
        // SENSOR_DELAY_GAME asks for a rate suited to games, and the reset above makes the first
        // reading after start seed the filter.
        m_sensorManager.registerListener(this, m_accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    /** stoppt Messwerte abfrage*/
    public void stop() {
        // Unregisters this listener from every sensor; does nothing if init never got a sensor
        // manager.
        if (m_sensorManager != null) m_sensorManager.unregisterListener(this);
    }


}
