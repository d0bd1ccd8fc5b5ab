/*
 * A started service that gets one fresh high-accuracy location fix and sends it for every
 * requester named in its start intents. onCreate starts a background HandlerThread and connects a
 * LocationClient. onConnected requests a single update and arms a timeout that stops the whole
 * service. Each start command queues a message on the background handler. That handler polls every
 * 250 ms until mLocation is set, then PUTs the location for the requester, stores it locally for
 * the current user, and stops with its own start id. mLocation is written by the location listener
 * and read on the background thread.
 */
package com.brarano.cabin.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v1.CircusRoutes;
import com.brarano.api.v1.communication.CircusRequestFacade;
import com.brarano.api.v2.model.CabinUserLocation;
import com.brarano.api.v2.model.impl.CabinUserLocationImpl;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.utils.DeviceUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class ForcePlayServicesLocationService extends Service implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	public static final String TAG = ForcePlayServicesLocationService.class.getSimpleName();
	public static final String EXTRA_REQUESTER_ID = "ExtraRequesterId";
	
	/**
	 * Polling interval, in milliseconds, while waiting for the first fix.
	 */
	private static final long HANDLER_DELAY = 250;
	/**
	 * Used both as the location request's expiration and as the delay of the timeout message.
	 */
	private static final long FORCE_LOCATION_TIMEOUT = 30000;
	
	TimeoutHandler mTimeoutHandler;
	SendLocationHandler mSendLocationHandler;
	
	Location mLocation;
	
	LocationClient mLocationClient;

    HandlerThread mBackgroundThread;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Built without a looper, so it runs on the thread calling onCreate, the service's main
		// thread.
		mTimeoutHandler = new TimeoutHandler(this);
        mBackgroundThread = new HandlerThread(TAG + ":background_thread");
        mBackgroundThread.start();
        // Sending runs on the background looper, so the blocking network call stays off the main
        // thread.
        mSendLocationHandler = new SendLocationHandler(mBackgroundThread.getLooper(), this);
		
        mLocationClient = new LocationClient(this, this, this);
        mLocationClient.connect();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int nReturnVal = START_STICKY;
		// A null intent carries no requester; the service stops only if no send is still queued.
		if(intent == null) {
			if(!mSendLocationHandler.hasMessages(0)) {
				this.stopSelf();
				nReturnVal = START_NOT_STICKY; 
			}
		}
		else {
			String requestId = intent.getStringExtra(ForcePlayServicesLocationService.EXTRA_REQUESTER_ID);
			Log.v(TAG, "onStartCommand requestId=" + requestId);
			
			// The start id travels in arg1 so each send can stop the service with
			// stopSelf(startId) once it is done.
			Message msg = mSendLocationHandler.obtainMessage(0, startId, 0, requestId);
			mSendLocationHandler.sendMessage(msg);
		}
		
		return nReturnVal;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops queued sends before the background thread quits.
		mSendLocationHandler.removeMessages(0);
        mBackgroundThread.quit();
		mLocationClient.disconnect();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDisconnected() {
		Log.d(TAG, "onDisconnected");
		// Losing the client connection ends the service.
		this.stopSelf();
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		Log.d(TAG, "onConnected");
		LocationRequest request = new LocationRequest();
		// Asks for one update, which expires after FORCE_LOCATION_TIMEOUT.
		request.setNumUpdates(1);
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		request.setExpirationDuration(FORCE_LOCATION_TIMEOUT);
		mLocationClient.requestLocationUpdates(request, new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				Log.d(TAG, "onLocationChanged: " + location.getAccuracy());
				// A fix arrived, so the pending timeout is cancelled.
				mTimeoutHandler.removeMessages(0);
				mLocation = location;
			}
		});

		// If no fix arrives in time, the timeout stops the service, and onDestroy removes any
		// sends still waiting.
		mTimeoutHandler.sendEmptyMessageDelayed(0, FORCE_LOCATION_TIMEOUT);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "onConnectionFailed: " + connectionResult);
		this.stopSelf();
	}
	
	private static class SendLocationHandler extends Handler {
		WeakReference<ForcePlayServicesLocationService> mRef;
		public SendLocationHandler(Looper looper, ForcePlayServicesLocationService parent) {
			super(looper);
			mRef = new WeakReference<ForcePlayServicesLocationService>(parent);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// The handler holds the service only weakly; once the service is collected, messages
			// are ignored.
			ForcePlayServicesLocationService parent = mRef.get();
			if(parent != null) {
				if(parent.mLocation == null) {
					// Wait until a location fix is available
					sendMessageDelayed(Message.obtain(msg), HANDLER_DELAY);
				}
				else {
					String requestId= (String)msg.obj;
					int startId = msg.arg1;
					
					// Without a requester id there is nobody to send to; this start id is
					// finished.
					if(TextUtils.isEmpty(requestId)) {
						parent.stopSelf(startId);
						return;
					}
					// Coordinates that fail validation are neither sent nor stored.
					if(!LocationUtils.isValidLatLong(parent.mLocation.getLatitude(), parent.mLocation.getLongitude())) {
						parent.stopSelf(startId);
						return;
					}
	
					Hashtable<String, String> pairs = new Hashtable<String, String>();
					pairs.put("lat", String.valueOf(parent.mLocation.getLatitude()));
					pairs.put("lon", String.valueOf(parent.mLocation.getLongitude()));
					float batteryLevel = DeviceUtils.getCurrentBatteryLevel(parent);
					// A battery level of -1 is left out of the request.
					if(batteryLevel != -1) pairs.put("batteryLevel", String.valueOf(batteryLevel));
					Log.d(TAG, "Setting requesterId to " + requestId);
					pairs.put("requesterId", requestId);
					
					// The outcome is only logged; the location is stored locally whether or not
					// the send succeeded.
					ServerResponse serverResponse = CircusRequestFacade.getInstance().executeSync(parent, CircusRoutes.Urls.UPDATE_LOCATION, pairs, BaseRoutes.Action.PUT);
					ServerObject responseObject = serverResponse.getResponseObject();
					if(responseObject == null) {
						Log.w(TAG, "Location was not sent to server for ID " + requestId);
					}
					else {
						Log.w(TAG, "Location sent to " + requestId);
					}
					
					String currentUserId = CurrentUserHelper.getCurrentUserId(parent);
					CabinUserLocation userLocation = new CabinUserLocationImpl(currentUserId, parent.mLocation);
					CabinUserSynchronizer.insertOrUpdateLocation(parent, DeviceUtils.getDeviceId(parent), com.brarano.api.v1.model.Location.CircusLocationProvider.PlayServices, userLocation);
					
					// stopSelf(startId) stops the service only if this is the most recent start,
					// so requests that arrived later keep it alive.
					parent.stopSelf(startId);
				}
			}
		}
	}
	
	private static class TimeoutHandler extends Handler {
		WeakReference<ForcePlayServicesLocationService> mRef;
		public TimeoutHandler(ForcePlayServicesLocationService parent) {
			mRef = new WeakReference<ForcePlayServicesLocationService>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.v(TAG, "TimeoutHandler.handleMessage: shut down the service");
			ForcePlayServicesLocationService parent = mRef.get();
			// stopSelf() with no start id stops the service even if sends are still queued.
			if(parent != null)
				parent.stopSelf();
		}
	}
}
