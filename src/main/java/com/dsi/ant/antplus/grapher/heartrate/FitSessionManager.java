package com.dsi.ant.antplus.grapher.heartrate;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.BleDevice;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.StartBleScanRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;

import h0.f_2;
import h0.k_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import q0.c_2;

import s0.b_2;

final class FitSessionManager
{
	/*
	Handles communication with the fit client, streaming/adding/registering of
	sensor data streams and multi-device scanning/resolving
	 */
	private static final String TAG = "a";

	/**
	 * Set when the first ANT+ heart-rate source is found and cleared by stopSearching. While true,
	 * samples from the registered listener are dropped.
	 */
	private boolean multiDeviceSearching = false;
	/**
	 * Both volatile flags are written in API callbacks and read from other threads.
	 */
	private volatile boolean bleScanning = false;
	private volatile boolean clientConnected = false;
	private boolean bleSupported = false;

	/**
	 * Guarded by claimLock, because claim results arrive in callbacks while close and
	 * releaseDevices iterate the list.
	 */
	private final ArrayList<BleDevice> claimedDevices = new ArrayList<>();
	private final Object claimLock = new Object();

	HrCollectorService.FitCallbacks listener;
	public FitSessionManager(HrCollectorService context)
	{
		this.context = context;
		bleSupported = checkBleFeature();
	}

	f_2 fitClient = null;
	private b_2 bleListener = null;
	private Handler handler = new Handler();
	private HrCollectorService context;

	/**
	 * While connected, each result re-posts another poll after 2000 ms. pausePolling and close end
	 * the cycle by clearing clientConnected and the handler queue.
	 */
	private void pollDataSources()
	{
		if (!clientConnected) return;
		Log.d(TAG, "findFitnessDataSources()");

		k_2<DataSourcesResult> dataSourceListener = new k_2<DataSourcesResult>()
		{
			@Override
			public void a(DataSourcesResult dataSourcesResult)
			{
				// A result can arrive after a pause or close; it is dropped and no further poll is
				// scheduled.
				if (!clientConnected) return;
				final List<DataSource> list = dataSourcesResult.b();
				Log.d(TAG, "data sources size = " + list.size());
				for (DataSource dataSource : list)
				{
					// ANT+ data sources
					if (dataSource.f().startsWith("AntPlus"))
					{
						// "Generic ANT+ Sensor" is not reported, but it can still start the single
						// multi-device search. ANT+ sources of other types are skipped.
						if (dataSource.c().equals(DataType.r))
						{
							if (!dataSource.e().equals("Generic ANT+ Sensor")) {
								listener.onDataSourceFound(dataSource);
							}
							if (!multiDeviceSearching) {
								Log.d(TAG, "Starting multidevice search");
								multiDeviceSearching = true;
								registerBleListener(dataSource);
							}
						}
						continue;
					}

					// Non-ANT sources are reported only with a matching type and a non-null e().
					if (dataSource.c().equals(DataType.r) && dataSource.e() != null)
					{
							Log.d(TAG, "Non ANT data source found: " + dataSource.e());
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

		DataSourcesRequest dataSourcesRequest = new DataSourcesRequest.a_2()
				.c(DataType.r)
				.b(0)
				.a();
		c_2.b.c(fitClient, dataSourcesRequest).e(dataSourceListener);
	}

	private boolean checkBleFeature() {

		// First, check if FEATURE_BLUETOOTH_LE is supported
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}
		return true;
	}

	private boolean containsDevice(ArrayList<BleDevice> devices, String address) {
		for (BleDevice device: devices) {
			if (device.b().equals(address)) {
				return true;
			}
		}
		return false;
	}
	void unregisterBleListener() {
		Log.d(TAG, "unregisterListener()");
		// Nothing happens when no listener is registered. The field is cleared without waiting for
		// the removal result.
		if(bleListener==null) return;
		c_2.b.b(fitClient, bleListener).e(new k_2<Status>() {
			@Override
			public void a(Status status) {
				if (status.d()) {
					Log.i(TAG, "Listener was removed!");
				}
				else {
					Log.i(TAG, "Listener was not removed.");
				}
			}
		});
		bleListener = null;
	}

	void buildFitClient()
	{
		Log.d(TAG, "buildFitnessClient()");
		// Create the Google API Client
		fitClient = new f_2.a_2(context)
				// add the Fitness APIs
				.a(c_2.a)
				.a(c_2.m)
				// request authorization for body sensor access
				// thats needed to read from body sensors
				.d(new Scope("https://www.googleapis.com/auth/fitness.body.read"))
				// register the connection callbacks
				.b(new f_2.b_2() {
					@Override
					public void b(int cause) {
						// The connection has been interrupted.
						if (cause == 2) { // network lost
							Log.i(TAG, "Connection lost.  Cause: Network Lost.");
						}
						else if (cause == 1) { // service disconnected
							Log.i(TAG, "Connection lost.  Reason: Service Disconnected");
						}
					}
					@Override
					public void e(Bundle bundle) {
						Log.i(TAG, "Connected to Google API Client");
						clientConnected = true;
						if (bleSupported)
							startBleScan();
						pollDataSources();
					}
				})
				// register a connection failed listener which is invoked
				// if we fail to connect for some reason.
				.c(new f_2.c_2() {
					@Override
					public void a(ConnectionResult result) {
						Log.i(TAG, "Connection failed. Cause: " + result.toString());
						// When result.e() is false the failure is reported directly; otherwise
						// resolution is requested with code 1000.
						if (!result.e()) {
							listener.onConnectionFailed(result);
						}
						else {
							listener.onAuthResolutionRequired(result, 1000);
						}
					}
				})
				.e();
	}

	void close()
	{
		// Cleared first so poll results still in flight are discarded.
		clientConnected = false;
		handler.removeCallbacksAndMessages(null);//remove pending polls
		String tag = TAG;
		Log.d(tag, "closeing FIT client connection");
		unregisterBleListener();
		// Released under the lock so scan callbacks cannot add devices during the loop.
		synchronized (claimLock) {
			Log.d(tag, "unclaiming " + claimedDevices.size() + " remaining BLE devices.");
			for (BleDevice device : claimedDevices)
			{
				c_2.n.b(fitClient, device);
			}
			claimedDevices.clear();
		}

		if (bleSupported)
			stopBleScan();

		if(fitClient != null && fitClient.k())
		{
			Log.d(TAG, "disconnecting GoogleAPIClient");

			fitClient.f();
		}
		// fitClient is null afterwards; buildFitClient must run again before any further use.
		fitClient = null;

	}

	boolean isBleScanning() {
		return bleScanning;
	}
	boolean isMultiDeviceSearching() {
		return multiDeviceSearching;
	}

	void registerBleListener(DataSource dataSource) {
		// Captured once at registration and sent with every sample from this listener.
		long startTime = SystemClock.elapsedRealtime();
		Log.d(TAG, "registerListener for device: " + dataSource.e() + " " + dataSource.f());
		bleListener = new b_2() {
			@Override
			public void a(DataPoint dataPoint) {
				// Samples are forwarded only while multiDeviceSearching is false.
				if (!multiDeviceSearching) {
					int hr;
					{
						hr = (int) dataPoint.e(Field.m).b();
					}

					context.recordSample( hr,
							startTime);
				}
			}
		};

		c_2.b.a(
				fitClient,
				new s0.c_2.a_2()
						.b(dataSource)
						.c(DataType.r)
						.d(1, TimeUnit.SECONDS)
						.a(),
				bleListener).e(new k_2<Status>() {
			@Override
			public void a(Status status) {
				if (status.d()) {
					Log.i(TAG, "Listener registered!");
				}
				else {
					Log.i(TAG, "Listener not registered.");
				}
			}
		});
	}

	void startBleScan() {
		StartBleScanRequest request = new StartBleScanRequest.a_2()
				.c(DataType.r)
				.b(new s0.a_2() {// BLE scan callbacks
					@Override
					public void b() {}

					@Override
					public void a(BleDevice bleDevice) {
						synchronized (claimLock)
						{
							// Devices are matched by b(), so a device already in the list is not
							// claimed again.
							if (containsDevice(claimedDevices, bleDevice.b())) return;
						}
						// A BLE device was found, so claim it
						c_2.n.a(fitClient, bleDevice).e(new k_2<Status>() {
							@Override
							public void a(Status status) {
								if (status.d()) {
									synchronized (claimLock)
									{
										Log.d(TAG, "BLE device " + bleDevice.d() + " claimed");
										claimedDevices.add(bleDevice);
									}
								}
							}
						});
					}
				})
				.a();

		// The request is always built, but it is sent only when no scan is active. bleScanning
		// becomes true only on a successful status.
		if (!bleScanning) {
			// The ResultCallback (added below) will be notified when the BLE scanning
			// is started, or otherwise if a failure happens
			c_2.n.d(fitClient, request).e(new k_2<Status>() {
				@Override
				public void a(Status status) {
					if (status.d()) {
						bleScanning = true;
					}
					else if (status.b() == 5014) {
						// Bluetooth is disabled: let the listener ask the user to enable it
						Log.d(TAG, "Bluetooth is disabled, prompting user for reslution");
						listener.onEnableRequired(status, 1001);
					}
				}
			});
		}
	}

	void stopBleScan()
	{
		if (fitClient != null && bleScanning)
		{
			c_2.n.c(fitClient, new s0.a_2() {
					@Override
					public void b() { bleScanning = false; }

					@Override
					public void a(BleDevice bleDevice) {} });
		}
	}


	/**
	 * Stops polling without disconnecting. Late results are dropped by the clientConnected check.
	 */
	void pausePolling()
	{
		clientConnected = false;
		handler.removeCallbacksAndMessages(null);
	}
	void stopSearching()
	{
		unregisterBleListener();
		multiDeviceSearching = false;
	}

	/**
	 * Removes from claimedDevices every device whose d() differs from chosenDataSource.e().
	 * Removed devices are no longer visited by close.
	 */
	void releaseDevices(DataSource chosenDataSource)
	{
		String chosenDeviceName = chosenDataSource.e();
		ArrayList<BleDevice> unClaimDevices = new ArrayList<>();
		synchronized (claimLock) {
			for (BleDevice bleDevice : claimedDevices) {
				if (!bleDevice.d().equals(chosenDeviceName)) {
					unClaimDevices.add(bleDevice);
				}
			}
			Log.d(TAG, "unclaimed " + unClaimDevices.size() + " BleDevices");
			claimedDevices.removeAll(unClaimDevices);
		}
	}
}
