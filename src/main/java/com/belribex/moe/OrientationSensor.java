package com.belribex.moe;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows the device's turn from the accelerometer, as the face tracker's clockwise rotation. The
 * owner registers sensorListener with sensorManager and keeps listening in step (StCameraPreview
 * onResume/onPause); the newest rotation is shared in currentRotation.
 */
public class OrientationSensor {

    /** Clockwise turn of the device, with the face tracker's numbering 0..3. */
    public enum Rotation {
        Deg0(0), Deg90(1), Deg180(2), Deg270(3);

        public final int rotation;

        Rotation(int rotation) {
            this.rotation = rotation;
        }
    }

    public static Rotation currentRotation = Rotation.Deg0;

    public boolean listening;

    public SensorManager sensorManager;

    public SensorEventListener sensorListener;

    public OrientationSensor(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                    return;
                }
                float x = event.values[0];
                float y = event.values[1];
                // Near flat (both under 3 m/s^2) the last rotation is kept; otherwise the axis
                // that gravity pulls along most decides.
                if (Math.abs(x) > 3 || Math.abs(y) > 3) {
                    if (Math.abs(x) > Math.abs(y)) {
                        currentRotation = x > 0 ? Rotation.Deg0 : Rotation.Deg180;
                    } else {
                        currentRotation = y > 0 ? Rotation.Deg90 : Rotation.Deg270;
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }
}
