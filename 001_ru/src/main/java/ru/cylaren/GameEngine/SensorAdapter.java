package ru.cylaren.GameEngine;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class SensorAdapter implements SensorEventListener
{
    final SensorOrientation host;
    private float valueX;
    private float valueY;
    private float valueZ;

    SensorAdapter(SensorOrientation sensorOrientation) {
        host = sensorOrientation;
        valueX = 0.0f;
        valueY = 0.0f;
        valueZ = 0.0f;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Runs on the sensor thread. It copies the three axes into host.canonicalValues, remaps them
        // for the display rotation into host.screenValues, and forwards the result to the listener.
        valueX = event.values[0];
        valueY = event.values[1];
        valueZ = event.values[2];
        int rotationIndex = host.display.getOrientation();
        host.canonicalValues[0] = valueX;
        host.canonicalValues[1] = valueY;
        host.canonicalValues[2] = valueZ;
        SensorOrientation.remapValues(rotationIndex, host.canonicalValues, host.screenValues);
        float x = host.screenValues[0];
        float y = host.screenValues[1];
        valueZ = host.screenValues[2];
        host.listener.onPositionChanged(x, y, valueZ);
    }
}
