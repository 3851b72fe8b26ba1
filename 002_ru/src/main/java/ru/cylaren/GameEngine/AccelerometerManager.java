package ru.cylaren.GameEngine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

/**
 * This class allows you to easily handle the accelerometer sensor.
 *
 * Pass a Listener to startListening() to receive acceleration values
 * converted to the screen's coordinate system, and call stopListening()
 * to unregister.
 */
public class AccelerometerManager {
	private SensorManager sensorManager;
	private Listener listener;
	private Display display;

	
	/** indicates whether or not Accelerometer Sensor is supported */
	private Boolean supported;
	/** indicates whether or not Accelerometer Sensor is running */
	private boolean running = false;

    /**
     * Returns true if the manager is listening to orientation changes
     */
	
    public boolean isListening() {
    	return running;
    	}
    
    
    /**
     * Unregisters listeners
     */
    public void stopListening() {
    	// Any exception from unregistering is swallowed.
    	try { 
    	if (sensorManager != null && sensorEventListener != null) 
    		{ sensorManager.unregisterListener(sensorEventListener); }	}
    	catch (Exception e) 
    	{ }	
    	running = false;
    	}
	
	/**
	 * Returns supported status
	 * <ul>
	 *   <li>true if its supported</li>
	 *   <li>false if it isn't supported</li>
	 * </ul>
	 * @param context
	 * @return True if the Accelerometer Sensor is supported or false if not
	 */
	public boolean isSupported(Context context) {
		// The result is cached after the first call, so later calls ignore context. A null first
		// context caches false for good.
		if (supported == null) {
			if (context != null) {
				sensorManager = (SensorManager) context.
					getSystemService(Context.SENSOR_SERVICE);
				
				// Get all sensors in device
				List<Sensor> sensors = sensorManager.getSensorList(
					Sensor.TYPE_ACCELEROMETER);
				
				supported = sensors.size() > 0;
			} else {
				supported = Boolean.FALSE;
			}
		}
		return supported;
	}

  private float[] canVec = new float[3];
  private float[] screenVec = new float[3];

  /**
   * Rows are indexed by display rotation 0 to 3. Each row holds the sign for screen X, the sign
   * for screen Y, then the canonical index copied to X and the one copied to Y. For ROTATION_90,
   * screenX = -can[1] and screenY = -can[0].
   */
  static final int[][] axisSwap = {
      { 1, -1, 0, 1 },     // ROTATION_0
      { -1, -1, 1, 0 },    // ROTATION_90
      { -1, 1, 0, 1 },     // ROTATION_180
      {  1, 1, 1, 0 }};    // ROTATION_270

  /**
   * Converts acceleration (or any vector triple) from canonical to screen
   * orientation by swapping and negating the X and Y axes; Z is kept.
   *
   * @param rotation Screen rotation, as returned by Display.getOrientation().
   * @param canVec Input vector, canonical orientation.
   * @param screenVec Output vector, screen orientation.
   */
  static void canonicalToScreen(int rotation,
      float[] canVec, float[] screenVec) {
    // rotation must be 0 to 3, or this throws ArrayIndexOutOfBoundsException.
    int[] swap = axisSwap[rotation];
    screenVec[0] = swap[0] * canVec[swap[2]];
    screenVec[1] = swap[1] * canVec[swap[3]];
    // Z passes through unchanged in every rotation.
    screenVec[2] = canVec[2];
  }

	/**
	 * Registers a listener and start listening
	 * @param accelerometerListener
	 * 			   callback for accelerometer events
	 */

	public void startListening(
		Listener accelerometerListener, Context context) {
		sensorManager = (SensorManager) context.
			getSystemService(Context.SENSOR_SERVICE);
		
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Take all sensors in device
		List<Sensor> sensors = sensorManager.getSensorList(
				Sensor.TYPE_ACCELEROMETER);

		// If found at least one Accelerometer sensor
		if (sensors.size() > 0) {
			// running holds registerListener's result and stays false when the device has no
			// accelerometer. In that case the listener is not stored either.
			running = sensorManager.registerListener(
	        		sensorEventListener, sensors.get(0), 
					SensorManager.SENSOR_DELAY_GAME);

			listener = accelerometerListener;
		}
	}

	/**
	 * The listener that listen to events from the accelerometer listener
	 */
	private SensorEventListener sensorEventListener = 
		new SensorEventListener() {

		private float x = 0;
		private float y = 0;
		private float z = 0;

		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		// Reuses the shared canVec and screenVec arrays, so each call overwrites the previous
		// result.
		public void onSensorChanged(SensorEvent event) {
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];

			// Read on every event, so rotating the device changes the axis mapping without
			// re-registering.
			int rotation = display.getOrientation();

			canVec[0] = x;
			canVec[1] = y;
			canVec[2] = z;

			canonicalToScreen(rotation, canVec, screenVec);

			float screenX = screenVec[0];
			float screenY = screenVec[1];
			z = screenVec[2];

			listener.onAccelerationChanged(screenX, screenY, z);
		}
	};
	
	/**
	 * Subclassed by classes that want to be notified by the Accelerometer sensor
	 */
    static public class Listener {
		/**
		 * This method will be called when the accelerometer reports new values,
		 * already converted to screen orientation
		 */
		public void onAccelerationChanged(float x, float y, float z) {}
	
	}

}
