/*
 * Runs location tracking as a foreground service that is started and stopped through intents
 * carrying an "action" extra. A start action connects a Google Play services client, and on
 * connection the client asks the fused location provider for high-accuracy updates every second.
 * Each update acts as a trigger: the service reads the GPS provider's last known fix, passes it to
 * Filter, compares it with the previous fix to turn the GPS flag on or off, and sends the
 * coordinates to the activity. A GNSS status listener also turns the flag off when no satellites
 * are used in a fix. In one-shot mode, the first usable fix stores one position and one status,
 * hands them to Communicator and stops the service, and a run that has gone on for 30 seconds ends
 * the same way.
 */
package sk.zalmezo.tmt.locator;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import sk.zalmezo.framework.basics.containers.HandlerMessage;
import sk.zalmezo.framework.basics.properties.PropertyDouble;
import sk.zalmezo.framework.helpers.RuntimePermissionUtils;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.communication.Communicator;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.helpers.NotificationUtils;

public class Locator extends Service implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	public static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 1;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	private static final long UPDATE_INTERVAL = UPDATE_INTERVAL_IN_SECONDS
			* MILLISECONDS_PER_SECOND;
	private static final long FASTEST_INTERVAL = UPDATE_INTERVAL_IN_SECONDS
			* MILLISECONDS_PER_SECOND;

	/**
	 * positionsType is static and is set outside this file. It is checked on each update to choose
	 * between one-shot and continuous tracking.
	 */
	public static final int ONLY_ONE_POSITION = 0;
	public static final int ALL_POSITIONS = ONLY_ONE_POSITION + 1;
	public static int positionsType;
	/**
	 * Static, so it outlives any one service instance. It keeps the previous GPS fix so that each
	 * update can tell a new fix from a repeated one.
	 */
	private static Position lastPosition;

	/**
	 * Request code passed along when Play services starts a resolution activity on the current
	 * activity.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	private GoogleApiClient locationClient;
	private LocationRequest locationRequest;

	private static final int ACTION_START_UPDATE_LOCATIONS = 11;
	private static final int ACTION_STOP_UPDATE_LOCATIONS = 12;

	/**
	 * Set when a start action arrives. One-shot mode ends any update that arrives 30 seconds or
	 * more after this time.
	 */
	private static long startPositionCheckingTime;

	private LocationManager locationManager;
	/**
	 * Typed as Object so that one field can hold either a GnssStatus.Callback (API 24+) or a
	 * GpsStatus.Listener. onDestroy casts it back using the same version test.
	 */
	private Object gpsListener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The notification is posted before the permission check, so the service is in the
		// foreground even when it stops itself right away.
		startForeground(1, NotificationUtils.createServiceNotification(getApplication()));

		// The client is built before the permission check so that onDestroy, which runs after
		// stopSelf, always has a client to disconnect.
		locationClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		// Create the LocationRequest object
		locationRequest = LocationRequest.create();

		// Use high accuracy
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Set the update interval to 1 second
		locationRequest.setInterval(UPDATE_INTERVAL_IN_SECONDS
				* MILLISECONDS_PER_SECOND);

		// Set the fastest update interval to 1 second
		locationRequest.setFastestInterval(FASTEST_INTERVAL_IN_SECONDS
				* MILLISECONDS_PER_SECOND);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Without location permission the service stops before any status listener is registered.
		// gpsListener then stays null, and onDestroy skips unregistering.
		if (!RuntimePermissionUtils.isLocationPermissionGranted(ApplicationTMT.getApplication())) {
			stopSelf();
			return;
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			GnssStatus.Callback callback = new GnssStatus.Callback() {
				@Override
				public void onStarted() {
					processOnGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
				}

				@Override
				public void onStopped() {
					processOnGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
				}

				@Override
				public void onFirstFix(int ttffMillis) {
					processOnGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
				}

				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {
					// Only this callback passes a status object, so satellites can be counted from
					// the GnssStatus itself rather than queried again.
					processOnGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS, status);
				}
			};
			gpsListener = callback;
			locationManager.registerGnssStatusCallback(callback);
		} else {
			// The older listener receives only the event id, so on these devices the satellite
			// count is read from LocationManager.getGpsStatus when the status event arrives.
			GpsStatus.Listener listener = this::processOnGpsStatusChanged;
			gpsListener = listener;
			locationManager.addGpsStatusListener(listener);
		}
	}

	@Override
	public void onDestroy() {
		// Listeners are removed with the same API level test that was used to register them, so
		// each cast matches the type that was stored.
		if (gpsListener != null) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gpsListener);
			} else {
				locationManager.removeGpsStatusListener((GpsStatus.Listener) gpsListener);
			}
			gpsListener = null;
		}

		locationClient.disconnect();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(1, NotificationUtils.createServiceNotification(getApplication()));

		// With START_STICKY the system may restart the service with a null intent. In that case
		// nothing is done beyond going to the foreground again.
		if (intent != null) {
			processWish(intent);
		}
		return START_STICKY;
	}

	// Implementation of {@link GoogleApiClient.OnConnectionFailedListener} .
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Google Play services can resolve some errors it detects.
		// If the error has a resolution, try sending an Intent to
		// start a Google Play services activity that can resolve
		// error.
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(ActivityTMT.getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
				/*
				 * Thrown if Google Play services cancelled the original
				 * PendingIntent
				 */

			} catch (IntentSender.SendIntentException e) {
				Logger.log("{onConnectionFailed} : " + e.getMessage() + ")");
				// Log the error
				e.printStackTrace();
			}
		} else {
			/*
			 * If no resolution is available, only log the failure.
			 */
			Logger.log("Cannot connect to location client");
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		Logger.log("Location client connected");
		// Updates can be requested only on a connected client, so the request waits for this
		// callback rather than following connect() directly.
		requestStartLocationUpdating();
	}

	@Override
	public void onConnectionSuspended(int i) {
		Logger.log("Location client disconnected");
		requestStopLocationUpdating();
	}

	// Define the callback method that receives location updates
	@Override
	public void onLocationChanged(Location location) {
		// Permission is checked again on each update because it can be revoked while the service
		// runs.
		if (!RuntimePermissionUtils.isLocationPermissionGranted(ApplicationTMT.getApplication())) {
			stopSelf();
			return;
		}
		// The fused location passed in is not used. The data come from the GPS provider's last
		// known fix, which may be null or unchanged since the previous update.
		Location systemlocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (systemlocation != null) {
			final Position position = new Position(
					systemlocation.getTime(),
					systemlocation.getLatitude(),
					systemlocation.getLongitude(),
					systemlocation.getAltitude(),
					systemlocation.getSpeed(),
					systemlocation.getBearing(),
					systemlocation.getAccuracy());


			// A CSV line is written only when the tracker id setting equals 3. The field order is
			// time, latitude, longitude, altitude, speed, bearing, accuracy.
			if (ApplicationTMT.getSettings().trackerId.getValue() == 3){
				String logCsvLine =  systemlocation.getTime() + ", "
				+ systemlocation.getLatitude() + ", "
				+ systemlocation.getLongitude() + ", "
				+ systemlocation.getAltitude() + ", "
				+ systemlocation.getSpeed() + ", "
				+ systemlocation.getBearing() + ", "
				+ systemlocation.getAccuracy();
				Locator.logToFile(logCsvLine);
			}

			// Filter position
			Filter.wishToFilterPosition(this, position);
		}

		// Timeout for one-shot mode, checked even when there is no fix. For example, a start at
		// 10000 ms ends the run on the first update at or after 40000 ms.
		if (positionsType == ONLY_ONE_POSITION && System.currentTimeMillis() >= startPositionCheckingTime + 30 * 1000) {
			onlyOneCheck(systemlocation);
		}

		if (systemlocation == null) {
			if (ApplicationTMT.stateGps)
				ActivityTMT.wishToDisableGps(ApplicationTMT.getApplication());
		} else {
			// The check runs before lastPosition is replaced below. A fix time that differs from a
			// nonzero previous time counts as a fresh fix, and an equal time counts as a stale one
			// that turns the GPS flag off.
			if (lastPosition != null) {
				if ((lastPosition.getTime() != systemlocation.getTime())

						&& (lastPosition.getTime() != 0)) {
					if (ApplicationTMT.stateGps == false
							&& locationClient.isConnected()) {
						ActivityTMT.wishToEnableGps(this);
					}
					// A one-shot run that the timeout above has just ended is not taken again.
					if (positionsType == ONLY_ONE_POSITION && locationClient.isConnected()) {
						onlyOneCheck(systemlocation);
					}
				} else {
					if (ApplicationTMT.stateGps) {
						ActivityTMT.wishToDisableGps(this);
					}
				}
			}
		}


		//send handler message
		if (systemlocation != null){
			// Replaced only after the comparison above, so the next update is compared against
			// this fix.
			lastPosition = new Position(
					systemlocation.getTime(),
					systemlocation.getLatitude(),
					systemlocation.getLongitude(),
					systemlocation.getAltitude(),
					systemlocation.getSpeed(),
					systemlocation.getBearing(),
					systemlocation.getAccuracy());

			HandlerMessage hm = new HandlerMessage(ActivityTMT.ACTION_NEW_POSITION);
			hm.setProperty(new PropertyDouble("lat", lastPosition.getLatitude()));
			hm.setProperty(new PropertyDouble("lng", lastPosition.getLongitude()));
			ActivityTMT.sendHandlerMessage(hm);
		}
	}

	private void requestStartLocationUpdating() {
		if (!RuntimePermissionUtils.isLocationPermissionGranted(ApplicationTMT.getApplication())) {
			stopSelf();
			return;
		}
		LocationServices.FusedLocationApi.requestLocationUpdates(
				locationClient, locationRequest, this);
	}

	private void requestStopLocationUpdating() {
		LocationServices.FusedLocationApi.removeLocationUpdates(locationClient,
				this);
	}

	/**
	 * Ends a one-shot run. When a fix exists, it stores a position stamped with the current
	 * wall-clock time rather than the fix time, stores a status built from Filter's standing flag,
	 * and asks Communicator to connect once and send. With or without a fix, the service then
	 * stops and the GPS flag is turned off.
	 */
	private void onlyOneCheck(Location systemlocation) {
		locationClient.disconnect();
		Logger.log("Stopping position getting...");

		if (systemlocation != null) {
			new Position(System.currentTimeMillis(),
					systemlocation.getLatitude(),
					systemlocation.getLongitude(),
					systemlocation.getAltitude(),
					systemlocation.getSpeed(),
					systemlocation.getBearing(),
					systemlocation.getAccuracy()).insert();
			// The status epoch is in whole seconds: 123456789 ms becomes 123456.
			// createUniqueStatus may raise it to keep epochs increasing.
			Status.createUniqueStatus((int) (System
					.currentTimeMillis() / 1000L), Filter
					.isFirStanding(), false).insert();
			Communicator.connectionType = Communicator.CONNECTION_TYPE_CONNECT_ONCE;
			Communicator.wishToProcessCommunication();
			Communicator.wishToSendPositionsAndStates();
		}
		locationClient.disconnect();
		wishToStopLocator();
		ActivityTMT.wishToDisableGps(ApplicationTMT.getApplication());
	}

	/**
	 * Expects an "action" extra, which the two wishTo...UpdateLocations methods always add. An
	 * action value that matches no case does nothing.
	 */
	protected void processWish(Intent intent) {
		Bundle extra = intent.getExtras();
		int action = extra.getInt("action");

		switch (action) {
			case ACTION_START_UPDATE_LOCATIONS:
				Logger.log("Starting location updating");
				// The start time is recorded before connect() so the one-shot timeout counts from
				// the request.
				startPositionCheckingTime = System.currentTimeMillis();
				locationClient.connect();
				Logger.log("Location updating started");
				break;
			case ACTION_STOP_UPDATE_LOCATIONS:
				Logger.log("Stopping location updating");
				locationClient.disconnect();
				// Stopping the service triggers onDestroy, which removes the status listener and
				// disconnects the client again.
				wishToStopLocator();
				Filter.wishToStopFilter(ApplicationTMT.getApplication());
				ActivityTMT.wishToDisableGps(this);
				Logger.log("Location updating stopped");
				break;
		}
	}

	/**
	 * On API 26+ startForegroundService is used, and onStartCommand calls startForeground for
	 * every intent, including stop requests.
	 */
	public static void wishToStartUpdateLocations() {
		Logger.log("Wish to start updating locations");
		Intent intent = new Intent(ApplicationTMT.getApplication(),
				Locator.class);
		intent.putExtra("action", ACTION_START_UPDATE_LOCATIONS);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			ApplicationTMT.getApplication().startForegroundService(intent);
		} else {
			ApplicationTMT.getApplication().startService(intent);
		}
	}

	public static void wishToStopUpdateLocations() {
		Logger.log("Wish to stop updating locations");
		Intent intent = new Intent(ApplicationTMT.getApplication(),
				Locator.class);
		intent.putExtra("action", ACTION_STOP_UPDATE_LOCATIONS);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			ApplicationTMT.getApplication().startForegroundService(intent);
		} else {
			ApplicationTMT.getApplication().startService(intent);
		}
	}

	public static void wishToStopLocator() {
		Intent intent = new Intent(ApplicationTMT.getApplication(),
				Locator.class);
		ApplicationTMT.getApplication().stopService(intent);
	}

	private void processOnGpsStatusChanged(int event) {
		processOnGpsStatusChanged(event, null);
	}

	/**
	 * Shared by both listener APIs. The object argument is a GnssStatus only when it comes from
	 * the API 24+ callback, and null otherwise.
	 */
	private void processOnGpsStatusChanged(int event, Object object) {
		if (!RuntimePermissionUtils.isLocationPermissionGranted(ApplicationTMT.getApplication())) {
			stopSelf();
			return;
		}
		switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				if (locationClient.isConnected()) {
					ActivityTMT.wishToEnableGps(this);
				}
				break;

			case GpsStatus.GPS_EVENT_STOPPED:
				ActivityTMT.wishToDisableGps(this);
				break;

			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// satellites stays null when no status could be read, and then nothing is done.
				// For example, 12 visible satellites with 0 used in a fix turn the GPS flag off
				// while it is on.
				Integer satellites = null;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					if (object instanceof GnssStatus) {
						GnssStatus gnssStatus = (GnssStatus) object;
						satellites = 0;
						for (int i = 0; i < gnssStatus.getSatelliteCount(); i++) {
							if (gnssStatus.usedInFix(i)) {
								satellites++;
							}
						}
					}
				} else {
					GpsStatus status = locationManager.getGpsStatus(null);
					if (status != null) {
						satellites = 0;
						for (GpsSatellite sat : status.getSatellites()) {
							if (sat.usedInFix()) {
								satellites++;
							}
						}
					}
				}

				if (satellites != null) {
					if ((satellites == 0) && ApplicationTMT.stateGps) {
						ActivityTMT.wishToDisableGps(this);
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Appends one line to a per-day file in the external storage root. Calendar.MONTH counts from
	 * 0 and the parts are not zero-padded, so March 5 gives a name ending in "-2-5.log". Write
	 * errors are only printed.
	 */
	public static void logToFile(String logLine){
		Calendar cal = Calendar.getInstance();
		String sDay = cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.MONTH) + "-" + cal.get(Calendar.DAY_OF_MONTH);
		File logfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmt" + sDay +".log");
		try{
			// The stream is opened in append mode, so each call adds a line and keeps the file's
			// earlier content.
			FileOutputStream f = new FileOutputStream(logfile, true);
			logLine+="\n";
			f.write(logLine.getBytes());
			f.close();
		}   catch(Exception e){
			e.printStackTrace();
		}
	}
}
