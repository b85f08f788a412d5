/*
 * Shares one rotation-vector sensor and one location feed among listeners grouped by capture mode.
 * A source starts when its first listener arrives and stops when its last listener leaves.
 * Orientation readings flow from onSensorChanged, through a stability check, to listeners of modes
 * 0 and 1. Location fixes from a(Location) or simulateLocation flow to mode 2 listeners. Each
 * source keeps a state of 0, 1 or 2, and listeners hear every change of it; initialize must run
 * before getInstance returns a usable hub, and a listener must be removed under the same mode it
 * was added with.
 */
package com.meldetec.library.extensions.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.d;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.c;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Sensor Manager	
 *  
 * The Sensor Manager will deal with the sensors in the device.
 * This implementation offers access to the location and the device orientation.
 * Uses the Google Play services location client and the Rotation Vector Sensor.
 * 
 * Capture modes 0 and 1 receive orientation, capture mode 2 receives location.
 * States: 0 off, 1 waiting for data, 2 on.
 */

public class SensorHub implements SensorEventListener, d.b, d.c, c{
	
	/**
	 * Singleton instance of this class.
	 */
	private static SensorHub instance;
	
    private LocationManager locationManager;
   
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * These are scratch buffers reused on every sensor event. reportedOrientation holds the last
     * azimuth, pitch and roll sent to listeners, in radians. currentOrientation holds the newest
     * reading while the state is 1, so it can be compared with the previous one.
     */
    private float rotationMatrix[] = new float[16];
    private float remappedMatrix[] = new float[16];
    private float reportedOrientation[] = new float[3];
    private float currentOrientation[] = new float[3];
	
    /**
     * While this is true, the real feed is disconnected and lastLocation changes only through
     * simulateLocation.
     */
    private boolean simulated;	
	private Location lastLocation;
	private int locationState;
	private int orientationState;
	
	/**
	 * rotationActive guards the sensor registration and started guards the location feed, so
	 * repeated start or stop calls do nothing.
	 */
	private boolean rotationActive;
	private boolean started;
	
	@SuppressWarnings("unchecked")
	private ArrayList<SensorHubListener>[] listeners;
	private int[] listenerCounts;
	
	private d apiClient;
	private LocationRequest locationRequest;
	private boolean skipNextReading;
	/**
	 * Records whether updates are currently requested, so setLocationUpdates calls the library
	 * only when the wanted value changes.
	 */
	private boolean locationUpdatesRequested;
	
	/**
	 * Returns the singleton instance of SensorHub, or null if
	 * initialize() has not been called yet.
	 */
	public static SensorHub getInstance() {
		return instance;
	}

	/**
	 * Initializes the singleton instance of SensorHub using the given
	 * application context. Does nothing if the singleton already exists.
	 */
	public static void initialize(Context applicationContext) {
		if (instance == null) {
			instance = new SensorHub(applicationContext);
		}
	}	
	
	@SuppressWarnings("unchecked")
	private SensorHub(Context applicationContext) {
    	
    	if (applicationContext == null)
    		throw new NullPointerException("Sensor Manager - Context is null");

    	simulated = false;
    	lastLocation = null;
    	locationState = 0;
    	orientationState = 0;
    	
        sensorManager = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);
        rotationActive = false;
        started = false;
        listeners = new ArrayList[3];
        listenerCounts = new int[3];
        
        for(int i=0; i<3; i++) {
        	listenerCounts[i] = 0;
        	listeners[i] = new ArrayList<SensorHubListener>();
        }
        apiClient = null;
        locationUpdatesRequested = false;
	}

	/**
	 * This runs before the listener is added, so an empty list means this is the mode's first
	 * listener. Mode 2 starts the location feed. Mode 1 falls through to case 0 unless mode 0
	 * already has listeners, in which case the sensor is already running and only the empty hook
	 * runs. Mode 0 always tries to start the sensor, which does nothing if it is already active.
	 */
	private void startCaptureMode(final int captureMode, final Context context) {

		if (listeners[captureMode].size() == 0) {

			switch(captureMode) {
			case 2:
				startCapture(context);
				started = true;					
				break;
				
			case 1:

				if (hasListeners(0)) {
					emptyStartHook();
					break;
				}

			case 0:
				startRotationSensor();			
			}
		}
	}
	
	/**
	 * This runs after the listener is removed, so an empty list means the last one just left. The
	 * rotation sensor stops only when both mode 0 and mode 1 are empty, whichever of them empties
	 * last.
	 */
	private void stopCaptureMode(final int captureMode) {
		
		if (listeners[captureMode].size() == 0) {

			switch(captureMode) {
			case 2:
				stopCapture();
				break;
				
			case 1:

				if (hasListeners(0)) {
					emptyStopHook();
					break;
				}

			case 0:
				// the rotation sensor keeps running while mode 1 still has listeners
				if (!hasListeners(1))
					stopRotationSensor();
			}
		}
	}	
	
	private boolean hasListeners(final int type) {
		return listeners[type].size() > 0;
	}
	
	private void emptyStartHook() {
		// empty for now
	}

	private void emptyStopHook() {
		// empty for now
	}
	
	private void startRotationSensor() {
		
		if (!rotationActive) {

			// The state moves to 1 before registration, and listeners of modes 0 and 1 are told;
			// it becomes 2 only when onSensorChanged sees a stable reading. On a device with no
			// rotation vector sensor, nothing is registered and the state stays at 1.
			setOrientationState(1);
			
			/*
			 * We are going to skip the first rotation sensor reading,
			 * sometimes this value is far from the last of the same sensor.
			 */
			skipNextReading = true;
			
			rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			if (rotationSensor != null) {											
				sensorManager.registerListener((SensorEventListener)this,
					rotationSensor,
					SensorManager.SENSOR_DELAY_FASTEST);
			}
			
			rotationActive = true;
		}
	}	
	
	/**
	 * Listeners hear a state only when it differs from the current one, so repeated calls with the
	 * same value are silent.
	 */
	private void setOrientationState(final int state) {
		
		if (orientationState != state) {
			
			orientationState = state;

			for(int j=0; j<2; j++)			
				if (listenerCounts[j]>0)
					for(final SensorHubListener l: listeners[j])
						l.onOrientationStateChanged(this, state);
		}
	}
	
	private void stopRotationSensor() {
		
		if (rotationActive) {
			
			if (sensorManager != null) {
				if (rotationSensor!=null) {
					// This removes this object's registration for every sensor it listens to,
					// which here is only the rotation sensor.
					sensorManager.unregisterListener(this);
					rotationSensor = null;
				}
			}
			setOrientationState(0);
			rotationActive = false;
		}
	}
	
	private void setLocationState(final int state) {
		
		if (locationState != state) {
			
			locationState = state;

			if (listenerCounts[2]>0)
				for(final SensorHubListener l: listeners[2])
					l.onLocationStateChanged(this, state);
		}
	}

	/**
	 * A simulated hub goes straight to state 2 because its location is already available;
	 * otherwise the state stays at 1 until the first real fix.
	 */
	private void startCapture(final Context context) {
		
		if (!started) {
			if (simulated)
				setLocationState(2);
			else
				startLocationProviders(context);
			started = true;
		}
	}
	
	private void stopCapture() {

		// State 0 is announced before the feed is disconnected; a simulated hub has no feed to
		// drop.
		if (started) {
			setLocationState(0);
			if (!simulated)			
				disconnectClient();
			started = false;
		}
	}
	
	private void startLocationProviders(final Context context) {

		setLocationState(1);	
		// If building the client threw, nothing is started and the state remains 1.
		if (connectClient(context))
			apiClient.b();
    }	
	
	private void disconnectClient() {
		
		if (apiClient != null) {
			
			setLocationUpdates(false);	
			apiClient.c();
		}
	}	
	
	/**
	 * Builds the client and the request on first use and reports whether a client exists. After a
	 * failed build apiClient stays null, so the next call tries again.
	 */
	private boolean connectClient(final Context context) {
		
		if (apiClient==null) {

			try {
				apiClient = new d.a(context)
					.a(com.google.android.gms.location.d.a)
					.a((d.b)this)
					.a((d.c)this)
					.b();
			} catch (Exception e) {
				apiClient = null;
			}
				
			locationRequest = new LocationRequest();
			locationRequest.a(2000L);
			locationRequest.b(1000L);
			locationRequest.a(100);
		}
		
		return (apiClient != null);
	}	
	
    synchronized private void setLocationUpdates(boolean requestLocationUpdates) {

    	// Acting only when the flag changes means this object is never passed to the library twice
    	// in a row for the same request.
    	if (requestLocationUpdates != locationUpdatesRequested) {
    	
    		locationUpdatesRequested = requestLocationUpdates;
    	
    		if (requestLocationUpdates)
    			com.google.android.gms.location.d.b.a(apiClient, locationRequest, this);
    		else
    			com.google.android.gms.location.d.b.a(apiClient, this);
    	}
    }
	
	private void notifyOrientation() {

		for(int j=0; j<2; j++)
			if (listenerCounts[j]>0)
				for(final SensorHubListener l: listeners[j])
					l.onOrientation(this, reportedOrientation[0], reportedOrientation[1], reportedOrientation[2]);
	}
	
	private void notifyLocation() {

		// Nothing is sent until there is a location and the state is 2.
		if ((lastLocation!=null) && (locationState == 2))
			if (listenerCounts[2]>0)
				for(final SensorHubListener l: listeners[2]) {
					l.onLocation(this, lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getAltitude());
				}
	}
	
	/**
	 * Brings a newly added listener up to date, since any state change made while starting its
	 * mode reached only the listeners already in the list. It sends the state first, then the
	 * current value when one is available.
	 */
	private void notifyListenerCurrent(final SensorHubListener l, final int captureMode) {
		
		if (captureMode == 2) {
			
			// Notify location state
			l.onLocationStateChanged(this, locationState);
			
			// Is location currently available?
			if ((locationState == 2) && (lastLocation != null))
				l.onLocation(this, lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getAltitude());
		}
		else {
			// Notify orientation state
			l.onOrientationStateChanged(this, orientationState);
			
			// Is orientation currently available?
			if (orientationState == 2)
				l.onOrientation(this, reportedOrientation[0], reportedOrientation[1], reportedOrientation[2]);
		}
	}
	
    public void simulateLocation(final double longitude, final double latitude, final double altitude) {

    	// Only the first call switches modes: it drops a running real feed, sets state 2 and
    	// creates the Location, even if capture was never started. Later calls only move the
    	// location and stamp it with the current time.
    	if (!simulated) {
    		
    		simulated = true;
    		
    		if (started)
    			disconnectClient();
    		setLocationState(2);
    		lastLocation = new Location("Simulated"); 
    	}
    	
    	lastLocation.setLongitude(longitude);
    	lastLocation.setLatitude(latitude);
    	lastLocation.setAltitude(altitude);
    	lastLocation.setTime(new Date().getTime());
    	notifyLocation();
    }	
	
	/**
	 * Returns true only for result code 0. For any other code it returns false, and when the
	 * library's check of that code passes, it first shows the object the library builds from the
	 * code and the activity.
	 */
	public boolean checkPlayServices(final Activity activity) {
		
		if (activity == null)
			return false;
		
		final int resultCode = com.google.android.gms.common.d.a(activity);

		// 0 means Play services are available
		if (resultCode != 0) {

			if (com.google.android.gms.common.d.b(resultCode))
				com.google.android.gms.common.d.a(resultCode, activity, 0).show();

			return false;
		}
		return true;
	}
	
	/**
	 * Unlike checkPlayServices, this also returns true for a non-zero code that passes the
	 * library's check, and it never shows anything.
	 */
	public boolean isPlayServicesAvailable(final Context context) {

		final int resultCode = com.google.android.gms.common.d.a(context);

		return (resultCode == 0) ||
			(com.google.android.gms.common.d.b(resultCode));
	}	
    
    /**
     * startCaptureMode runs before the add so it can tell whether this is the mode's first
     * listener. notifyListenerCurrent runs next, so the new listener gets the current state once,
     * since any change made during the start did not reach it. A mode outside 0 to 2 throws
     * InvalidParameterException.
     */
    public void addSensorListener(final SensorHubListener l, final int captureMode, final Context context) {
    	
    	if ((captureMode < 0) || (captureMode > 2))
    		throw new InvalidParameterException("Sensor Manager addSensorListener - invalid value for captureMode:" + captureMode);
    	
    	startCaptureMode(captureMode, context);
    	notifyListenerCurrent(l, captureMode);
    	
    	listenerCounts[captureMode]++;
    	listeners[captureMode].add(l);
    }
    
    public void removeSensorListener(final SensorHubListener l, final int captureMode) {
    	
    	if ((captureMode < 0) || (captureMode > 2))
    		throw new InvalidParameterException("Sensor Manager removeSensorListener - invalid value for captureMode:" + captureMode);

    	// A listener that was not registered under this mode is ignored, so the count and the
    	// running sources are left unchanged.
    	if (listeners[captureMode].remove(l)) {
    	
    		listenerCounts[captureMode]--;
    		
    		stopCaptureMode(captureMode);    		    		
    	}
    }	
    
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {

        float diffSum;

        if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {        	
        	
        	// Events that arrive after the state has returned to 0 are dropped.
        	if (orientationState == 0)
        		return;

            SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorEvent.values);
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);

        	// In state 1 a reading is only a candidate: it replaces reportedOrientation and is
        	// accepted when its summed angle change from the previous reading is small. For
        	// example, changes of 0.1, 0.05 and 0.05 radians sum to 0.2, which is below the limit,
        	// so the state becomes 2 and this reading is sent. A sum of 0.3 keeps the hub waiting.
        	if (orientationState == 1) {
        		
        		SensorManager.getOrientation(remappedMatrix, currentOrientation);
        		
        		if (skipNextReading) {
        			skipNextReading = false;
        			return;
        		}

            	diffSum = Math.abs(currentOrientation[0] - reportedOrientation[0]) + Math.abs(currentOrientation[1] - reportedOrientation[1]) + Math.abs(currentOrientation[2] - reportedOrientation[2]);

            	System.arraycopy(currentOrientation,0,reportedOrientation,0,3);
            	
            	// The orientation is considered stable once two consecutive readings
            	// differ by no more than 15 degrees (in radians) summed over all axes.
        		if (diffSum > 0.2617994F)
        			return;
        		else
        			setOrientationState(2);
        	}
        	else {
        		// Once the orientation is stable, every event is written straight into
        		// reportedOrientation and sent without further checks.
        		SensorManager.getOrientation(remappedMatrix, reportedOrientation);
        	}
        	
        	notifyOrientation();        	
        }
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
		
		// Not used (we don't care about the accuracy)
	}
	
	// Play services connection failed
	@Override
	public void a(com.google.android.gms.common.a result) {
		
	}

	// Play services connected
	@Override
	public void a(Bundle connectionHint) {
		
		// A connection that completes after capture was stopped is ignored. Otherwise, the
		// location the library returns for apiClient is replayed through a(Location) if it is
		// under 300000 ms old, so a fix 4 minutes old is used and one 6 minutes old is not.
		// Updates are then requested.
		if (locationState != 0) {
		
			final Location l = com.google.android.gms.location.d.b.a(apiClient);
	    
			if ((l != null) && ((new Date().getTime() - l.getTime()) < 5*60*1000))
				a(l);
	    
			setLocationUpdates(true);
		}
	}

	// New location from Play services
	@Override
	public void a(Location location) {

		// Real fixes are ignored while a simulated location is in use. The first fix while waiting
		// moves the state to 2, and fixes that arrive in state 0 are dropped.
		if (simulated)
			return;
		
		if (locationState == 1)
			setLocationState(2);
		
		if (locationState == 2) {
			lastLocation = location;
			notifyLocation();
		}
	}

	// Play services connection suspended
	@Override
	public void a(int cause) {

		// The feed goes back to waiting rather than off, so listeners see state 1 until a new fix
		// arrives. The request flag is cleared so that updates can be requested again.
		if (locationState != 0)
			setLocationState(1);
		setLocationUpdates(false);
	}
	
	/**
	 * Checks GPS first, then the network provider. An exception from either check is logged and
	 * counts as disabled, and true means at least one provider is enabled.
	 */
	public boolean isLocationProviderEnabled(final Context context) {
		
		if (locationManager==null)
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		try {
			
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				return true;
	
		} catch(Exception ex) {
			Log.e("SensorManager", "Location Manager for GPS unavailable");			
		}
		
		try {
	
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				return true;
					
		} catch(Exception ex) {
			Log.e("SensorManager", "Location Manager for Network unavailable");			
		}
		
		return false;		
	}
	
	/**
	 * If capture is running, the hub returns to waiting and restarts the real feed. lastLocation
	 * keeps the simulated value, but it is not sent because the state is no longer 2.
	 */
	public void stopSimulation(final Context context) {
		
		if (simulated) {
			
			simulated = false;
			if (started) {
				
    			setLocationState(1);
    			startLocationProviders(context);									
    		}						
		}
	}	
}
