/*
 * Holds a sensor listener and remaps three-axis readings from device axes to screen axes according
 * to the display rotation, using a four-row table. unregisterSensors detaches the listener.
 */
package ru.cylaren.GameEngine;

import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;

public final class SensorOrientation
{
	private boolean registered = false;
	PositionListener listener;
    private SensorManager sensorManager;
    float[] canonicalValues = new float[3];
    float[] screenValues = new float[3];
    private SensorEventListener sensorListener = new SensorAdapter(this);
    Display display;
	// Per display rotation: sign of x, sign of y, source index of x, source index of y
	static final int[][] remapTable = {
        {
            1, -1, 0, 1
        }, {
            -1, -1, 1, 0
        }, {
            -1, 1, 0, 1
        }, {
            1, 1, 1, 0
        }
    };
	
	/**
	 * The rotation has to be 0 to 3, or the table lookup throws. For example, rotation 1 uses {-1,
	 * -1, 1, 0}, so r0 = -a1, r1 = -a0, and z is copied unchanged.
	 */
	static void remapValues(int rotation, float avalues[], float rvalues[])
    {
        int vectors[] = remapTable[rotation];
        rvalues[0] = vectors[0] * avalues[vectors[2]];
        rvalues[1] = vectors[1] * avalues[vectors[3]];
        rvalues[2] = avalues[2];
    }
	
	/**
	 * Any exception from unregistering is swallowed, and the registered flag is not changed here.
	 */
	public final void unregisterSensors() {
        try {
            if(sensorManager != null && sensorListener != null)
                sensorManager.unregisterListener(sensorListener);
        } catch(Exception e) { }
	}
}
