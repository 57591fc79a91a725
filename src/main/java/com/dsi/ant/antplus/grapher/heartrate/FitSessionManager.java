/*
 * Connects a Google Fit client for heart-rate input, finds heart-rate sources, claims nearby BLE
 * sensors and forwards readings to the owning HrCollectorService. Once connected, onConnected sets
 * clientConnected, starts a BLE scan if the device supports it, and starts a loop that asks for
 * raw heart-rate sources every 2 seconds. Found sources go to listener. The first ANT+ heart-rate
 * source also gets a data-point listener, whose readings reach context.recordSample only while
 * multiDeviceSearching is false. Scan callbacks, close and releaseDevices share claimedDevices
 * under claimLock, and close and pausePolling end the poll loop by clearing clientConnected and
 * the handler's queue.
 */
package com.dsi.ant.antplus.grapher.heartrate;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessStatusCodes;
import com.google.android.gms.fitness.data.BleDevice;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.BleScanCallback;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.request.StartBleScanRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class FitSessionManager
{
	/*
	Handles communication with the fit client, streaming/adding/registering of
	sensor data streams and multi-device scanning/resolving
	 */
	private static final String TAG = "FitSessionManager";

	/**
	 * Set true by the first ANT+ heart-rate source seen in a poll, which stops later polls from
	 * registering another listener; onDataPoint drops samples while it is true, and stopSearching
	 * clears it.
	 */
	private boolean multiDeviceSearching = false;
	private volatile boolean bleScanning = false;
	/**
	 * Gates both the start of pollDataSources and its result callback, so clearing it stops the
	 * loop even while a request is still pending.
	 */
	private volatile boolean clientConnected = false;
	private boolean bleSupported = false;

	/**
	 * Holds every device whose claim succeeded; read and changed only inside synchronized
	 * (claimLock) blocks.
	 */
	private final ArrayList<BleDevice> claimedDevices = new ArrayList<>();
	private final Object claimLock = new Object();

	/**
	 * Dereferenced by poll, connection and scan callbacks without a null check, so it must be set
	 * before the client connects.
	 */
	HrCollectorService.FitCallbacks listener;
	public FitSessionManager(HrCollectorService context)
	{
		// Assigned before checkBleFeature runs, because that call reads the package manager
		// through context.
		this.context = context;
		bleSupported = checkBleFeature();
	}

	GoogleApiClient fitClient = null;
	private OnDataPointListener bleListener = null;
	/**
	 * The callback of the scan that was sent; stopBleScan stops that scan by it.
	 */
	private BleScanCallback bleScanCallback = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * delayed polls run on that thread.
	 */
	private Handler handler = new Handler();
	private HrCollectorService context;

	/**
	 * Issues one asynchronous findDataSources request; the next poll is scheduled only from the
	 * result callback, so at most one request from this loop is outstanding at a time.
	 */
	private void pollDataSources()
	{
		if (!clientConnected) return;
		Log.d(TAG, "findFitnessDataSources()");

		ResultCallback<DataSourcesResult> dataSourceListener = new ResultCallback<DataSourcesResult>()
		{
			@Override
			public void onResult(DataSourcesResult dataSourcesResult)
			{
				// Checked again here because close or pausePolling may have run while the request
				// was in flight.
				if (!clientConnected) return;
				final List<DataSource> list = dataSourcesResult.getDataSources();
				Log.d(TAG, "data sources size = " + list.size());
				for (DataSource dataSource : list)
				{
					// ANT+ data sources
					if (dataSource.getStreamName().startsWith("AntPlus"))
					{
						if (dataSource.getDataType().equals(DataType.TYPE_HEART_RATE_BPM))
						{
							// Sources named "Generic ANT+ Sensor" are never reported to the
							// listener, yet the check below can still pick one as the source whose
							// samples are streamed.
							if (!dataSource.getName().equals("Generic ANT+ Sensor")) {
								listener.onDataSourceFound(dataSource);
							}
							if (!multiDeviceSearching) {
								Log.d(TAG, "Starting multidevice search");
								multiDeviceSearching = true;
								registerBleListener(dataSource);
							}
						}
						// Skips the non-ANT branch, so an ANT+ source is never reported twice
						// within one poll.
						continue;
					}

					// Non-ANT sources are reported only with a matching type and a non-null name.
					if (dataSource.getDataType().equals(DataType.TYPE_HEART_RATE_BPM) && dataSource.getName() != null)
					{
							Log.d(TAG, "Non ANT data source found: " + dataSource.getName());
							listener.onDataSourceFound(dataSource);
					}
				}

				// keep polling on interval
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pollDataSources();
					}
				}, 2000);
			}
		};

		DataSourcesRequest dataSourcesRequest = new DataSourcesRequest.Builder()
				.setDataTypes(DataType.TYPE_HEART_RATE_BPM)
				.setDataSourceTypes(DataSource.TYPE_RAW)
				.build();
		Fitness.SensorsApi.findDataSources(fitClient, dataSourcesRequest).setResultCallback(dataSourceListener);
	}

	private boolean checkBleFeature() {

		// First, check if FEATURE_BLUETOOTH_LE is supported
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}
		return true;
	}

	/**
	 * Linear search comparing addresses with equals; returns false for an empty list.
	 */
	private boolean containsDevice(ArrayList<BleDevice> devices, String address) {
		for (BleDevice device: devices) {
			if (device.getAddress().equals(address)) {
				return true;
			}
		}
		return false;
	}
	void unregisterBleListener() {
		Log.d(TAG, "unregisterListener()");
		// bleListener is nulled right after the remove request is sent, without waiting for its
		// result, so a second call returns here.
		if(bleListener==null) return;
		Fitness.SensorsApi.remove(fitClient, bleListener).setResultCallback(new ResultCallback<Status>() {
			@Override
			public void onResult(Status status) {
				if (status.isSuccess()) {
					Log.i(TAG, "Listener was removed!");
				}
				else {
					Log.i(TAG, "Listener was not removed.");
				}
			}
		});
		bleListener = null;
	}

	/**
	 * Only builds the client; nothing in this file connects it, and the connection callbacks below
	 * are what start scanning and polling.
	 */
	void buildFitClient()
	{
		Log.d(TAG, "buildFitnessClient()");
		// Create the Google API Client
		fitClient = new GoogleApiClient.Builder(context)
				// add the Fitness APIs
				.addApi(Fitness.SENSORS_API)
				.addApi(Fitness.BLE_API)
				// request authorization for body sensor access
				// thats needed to read from body sensors
				.addScope(new Scope("https://www.googleapis.com/auth/fitness.body.read"))
				// register the connection callbacks
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnectionSuspended(int cause) {
						// The connection has been interrupted.
						if (cause == CAUSE_NETWORK_LOST) {
							Log.i(TAG, "Connection lost.  Cause: Network Lost.");
						}
						else if (cause == CAUSE_SERVICE_DISCONNECTED) {
							Log.i(TAG, "Connection lost.  Reason: Service Disconnected");
						}
					}
					@Override
					public void onConnected(Bundle bundle) {
						Log.i(TAG, "Connected to Google API Client");
						// Must be set before pollDataSources, which returns at once while it is
						// false.
						clientConnected = true;
						if (bleSupported)
							startBleScan();
						pollDataSources();
					}
				})
				// register a connection failed listener which is invoked
				// if we fail to connect for some reason.
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult result) {
						Log.i(TAG, "Connection failed. Cause: " + result.toString());
						// When result.hasResolution() is false the failure is reported directly; otherwise
						// resolution is requested with REQUEST_RESOLVE_AUTH.
						if (!result.hasResolution()) {
							listener.onConnectionFailed(result);
						}
						else {
							listener.onAuthResolutionRequired(result, HrGoogleFitActivity.REQUEST_RESOLVE_AUTH);
						}
					}
				})
				.build();
	}

	/**
	 * Order matters: stopping the poll loop first keeps new requests off fitClient, and the
	 * listener removal, unclaims and scan stop all use fitClient, so they run before it is set to
	 * null.
	 */
	void close()
	{
		clientConnected = false;
		handler.removeCallbacksAndMessages(null);//remove pending polls
		Log.d(TAG, "closeing FIT client connection");
		unregisterBleListener();
		synchronized (claimLock) {
			Log.d(TAG, "unclaiming " + claimedDevices.size() + " remaining BLE devices.");
			for (BleDevice device : claimedDevices)
			{
				Fitness.BleApi.unclaimBleDevice(fitClient, device);
			}
			claimedDevices.clear();
		}

		if (bleSupported)
			stopBleScan();

		if(fitClient != null && fitClient.isConnected())
		{
			Log.d(TAG, "disconnecting GoogleAPIClient");

			fitClient.disconnect();
		}
		fitClient = null;

	}

	boolean isBleScanning() {
		return bleScanning;
	}
	boolean isMultiDeviceSearching() {
		return multiDeviceSearching;
	}

	void registerBleListener(DataSource dataSource) {
		// Captured once at registration and passed unchanged with every sample, so it is the
		// listener's start time, not each data point's time.
		long startTime = SystemClock.elapsedRealtime();
		Log.d(TAG, "registerListener for device: " + dataSource.getName() + " " + dataSource.getStreamName());
		bleListener = new OnDataPointListener() {
			@Override
			public void onDataPoint(DataPoint dataPoint) {
				if (!multiDeviceSearching) {
					// The float BPM is truncated toward zero by the int cast, so 72.9 becomes 72.
					int hr = (int) dataPoint.getValue(Field.FIELD_BPM).asFloat();

					context.recordSample( hr,
							startTime);
				}
			}
		};

		Fitness.SensorsApi.add(
				fitClient,
				new SensorRequest.Builder()
						.setDataSource(dataSource)
						.setDataType(DataType.TYPE_HEART_RATE_BPM)
						.setSamplingRate(1, TimeUnit.SECONDS)
						.build(),
				bleListener).setResultCallback(new ResultCallback<Status>() {
			@Override
			public void onResult(Status status) {
				if (status.isSuccess()) {
					Log.i(TAG, "Listener registered!");
				}
				else {
					Log.i(TAG, "Listener not registered.");
				}
			}
		});
	}

	void startBleScan() {
		// A new callback is built on every call but is stored in bleScanCallback only when no scan
		// is already marked as running.
		BleScanCallback scanCallback = new BleScanCallback() {// BLE scan callbacks
			@Override
			public void onScanStopped() { bleScanning = false; }

			@Override
			public void onDeviceFound(BleDevice bleDevice) {
				synchronized (claimLock)
				{
					// Devices are matched by address, so a device already in the list is not
					// claimed again.
					if (containsDevice(claimedDevices, bleDevice.getAddress())) return;
				}
				// A BLE device was found, so claim it
				Fitness.BleApi.claimBleDevice(fitClient, bleDevice).setResultCallback(new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						if (status.isSuccess()) {
							synchronized (claimLock)
							{
								Log.d(TAG, "BLE device " + bleDevice.getName() + " claimed");
								claimedDevices.add(bleDevice);
							}
						}
					}
				});
			}
		};
		StartBleScanRequest request = new StartBleScanRequest.Builder()
				.setDataTypes(DataType.TYPE_HEART_RATE_BPM)
				.setBleScanCallback(scanCallback)
				.build();

		if (!bleScanning) {
			bleScanCallback = scanCallback;
			// The ResultCallback (added below) will be notified when the BLE scanning
			// is started, or otherwise if a failure happens
			Fitness.BleApi.startBleScan(fitClient, request).setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status status) {
					if (status.isSuccess()) {
						// bleScanning becomes true only on a successful start result and false
						// again in onScanStopped.
						bleScanning = true;
					}
					else if (status.getStatusCode() == FitnessStatusCodes.DISABLED_BLUETOOTH) {
						// Bluetooth is disabled: let the listener ask the user to enable it
						Log.d(TAG, "Bluetooth is disabled, prompting user for reslution");
						listener.onEnableRequired(status, HrGoogleFitActivity.REQUEST_ENABLE_BT);
					}
				}
			});
		}
	}

	void stopBleScan()
	{
		// Does nothing unless a scan was reported started; the stored callback tells the API which
		// scan to stop.
		if (fitClient != null && bleScanning)
		{
			Fitness.BleApi.stopBleScan(fitClient, bleScanCallback);
		}
	}


	/**
	 * Stops polling but leaves the data listener and claimed devices alone; polling restarts only
	 * when onConnected sets clientConnected again.
	 */
	void pausePolling()
	{
		clientConnected = false;
		handler.removeCallbacksAndMessages(null);
	}
	/**
	 * Removes the data listener before clearing the flag, so no sample is forwarded through it
	 * afterwards.
	 */
	void stopSearching()
	{
		unregisterBleListener();
		multiDeviceSearching = false;
	}

	/**
	 * Unclaims and removes from claimedDevices every device whose name differs from the chosen
	 * source's name, since close no longer visits them.
	 */
	void releaseDevices(DataSource chosenDataSource)
	{
		// Devices are kept by name, not address. With claimed names A, B, A and chosen name A,
		// only B is unclaimed and both A devices stay.
		String chosenDeviceName = chosenDataSource.getName();
		ArrayList<BleDevice> unClaimDevices = new ArrayList<>();
		synchronized (claimLock) {
			for (BleDevice bleDevice : claimedDevices) {
				if (!bleDevice.getName().equals(chosenDeviceName)) {
					Fitness.BleApi.unclaimBleDevice(fitClient, bleDevice);
					unClaimDevices.add(bleDevice);
				}
			}
			Log.d(TAG, "unclaimed " + unClaimDevices.size() + " BleDevices");
			// Removal waits until after the loop, because removing from claimedDevices inside the
			// for-each would throw ConcurrentModificationException.
			claimedDevices.removeAll(unClaimDevices);
		}
	}
}
