/*
 * Shows live heart rate as a text readout and as a line chart fed by HrCollectorService. Turning
 * power on starts and binds the service. On connection it attaches a SampleListener and replays
 * any returned history into the chart series. After that, each sample updates the text, the series
 * and the axis bounds on the UI thread. Activation is kept in preferences so onCreate can restart
 * the collector, and keep-screen-on and the data source are saved in onDestroy. The static
 * instance lets setDataSource turn the graph off when the source changes.
 */
package com.dsi.ant.antplus.grapher.heartrate;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;

import search.PluginSearch;
import status.ChannelState;
import status.ResultCode;

public class HrGrapherActivity extends AppCompatActivity
{
	/**
	 * Static so setKeepScreenOn can change it without an activity reference; onResume applies it
	 * and onDestroy saves it.
	 */
	private static boolean keepScreenOn = false;
	/**
	 * Set in onCreate and cleared in onDestroy; setDataSource dereferences it when the source
	 * changes.
	 */
	static public HrGrapherActivity instance;

	GraphicalView chart;
	XYSeries heartRateSeries;
	XYMultipleSeriesRenderer renderer;
	/**
	 * True when attaching returned no history, so the first live sample sets the initial axis
	 * ranges instead.
	 */
	boolean pendingRangeReset = false;
	TextView hrDisplay;

	/**
	 * Set on connection and cleared when unbinding.
	 */
	HrCollectorService.LocalBinder collectorBinder;
	private boolean serviceBound;

	//Maintain activation status, to know whether to restart in onCreate
	final String activatedPrefKey = "IsHrActivated";	

	/**
	 * Stays null until onCreateOptionsMenu runs; showPowerOff reads item 0 from it.
	 */
	private Menu menu = null;
	
	boolean activated = false;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName name, final IBinder service) 
		{
			// Runs on each (re)connection: the readout shows a dash until the first sample or
			// state change arrives.
			hrDisplay.setText("-");
	
			collectorBinder = (HrCollectorService.LocalBinder) service;
			
			HrCollectorService.SampleListener sampleListener = new HrCollectorService.SampleListener() {
			
				@Override
				public void onSample(final Double time, final Integer bpm)
				{
					// The callbacks below post UI work through runOnUiThread, so the series,
					// renderer and views are only changed on the UI thread.
					HrGrapherActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hrDisplay.setText(bpm.toString() + " BPM");
							hrDisplay.setTextColor(Color.GREEN);
							heartRateSeries.add(time, bpm);
	
							//Special initial case for resetting the graphs
							if(pendingRangeReset)
							{
								// Ten BPM of padding on each side, clamped at zero: a first sample
								// of 70 gives a Y range of 60 to 80, while 5 gives 0 to 15.
								renderer.setXAxisMax(1.0);
								//NOTE: This padding formula must be kept in sync with the one in onServiceConnected
								renderer.setYAxisMin(Math.max(bpm - 10, 0));
								renderer.setYAxisMax(bpm + 10);
								pendingRangeReset = false;
							}
							else
							{
								// After the first sample, any bound the new value passes is
								// overwritten with plus or minus Double.MAX_VALUE. Each check runs
								// only while isMaxXSet(), isMaxYSet() or isMinYSet() is true.
								if (renderer.isMaxXSet() && (time > renderer.getXAxisMax())) {
									renderer.setXAxisMax(-Double.MAX_VALUE);
								}
								if (renderer.isMaxYSet() && (bpm > renderer.getYAxisMax())) {
									renderer.setYAxisMax(-Double.MAX_VALUE);
								}
								if (renderer.isMinYSet() && (bpm < renderer.getYAxisMin())) {
									renderer.setYAxisMin(Double.MAX_VALUE);
								}
							}
	
							chart.repaint();
						}
					});
				}

				@Override
				public void onReset() 
				{
					// A reset is not treated as an error, so the readout shows the off text if the
					// graph was activated.
					showPowerOff(false);
				}
	
				@Override
				public void onZeroDetected() 
				{
					HrGrapherActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							TextView zeroDetected = (TextView)findViewById(R.id.textView_ZeroDetectedMessage);
							zeroDetected.setVisibility(View.VISIBLE);
							zeroDetected.bringToFront();
							zeroDetected.setTextColor(Color.RED);
						}
					});
				}
	
				@Override
				public void onLiveData()
				{
					HrGrapherActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							TextView notZero = (TextView)findViewById(R.id.textView_ZeroDetectedMessage);
							notZero.setVisibility(View.INVISIBLE);
						}
					});
				}
	
				@Override
				public void onError(ResultCode resultCode)
				{
					// Passed to showPowerOff as isError, so every case but USER_CANCELLED ends
					// with the red "Error" readout when activated.
					boolean powerOff = true;

					// Switch on the result to specify what message to
					// display
					// in a Toast
					switch (resultCode) {
						case ADAPTER_NOT_DETECTED:
							Toast toast = Toast
									.makeText(
											HrGrapherActivity.this,
											"ANT Adapter Not Available. Built-in ANT hardware or external adapter required.",
											Toast.LENGTH_SHORT);
							toast.show();
							break;
						case USER_CANCELLED:
							// The user cancelled the request: clear the display
							// and power off without reporting an error

							hrDisplay.setText("");
							powerOff = false;
							break;

						case DEPENDENCY_NOT_INSTALLED:
							AlertDialog.Builder adlgBldr = new AlertDialog.Builder(
									HrGrapherActivity.this);
							adlgBldr
									.setTitle("Missing Dependency");
							adlgBldr
									.setMessage("The required service\n\""
											+ PluginSearch.getMissingDependencyName()
											+ "\"\n was not found. You need to install the ANT+ Plugins service or you may need to update your existing version if you already have it. Do you want to launch the Play Store to get it?");
							adlgBldr.setCancelable(true);
							adlgBldr.setPositiveButton("Go to Store",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int id) {
											Intent startStore = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse("market://details?id="
																	+ PluginSearch.getMissingDependencyPackage()));
											startStore
													.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											HrGrapherActivity.this
													.startActivity(startStore);
										}
									});
							adlgBldr.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int id) {
											dialog.dismiss();
										}
									});

							final AlertDialog waitDialog = adlgBldr.create();
							waitDialog.show();

							break;
						default:
							Toast.makeText(HrGrapherActivity.this,
									"Plugin Access Failed: " + resultCode.toString(),
									Toast.LENGTH_SHORT).show();
							break;
					}
					showPowerOff(powerOff);
				}

				@Override
				public void onStateChanged(final ChannelState state) {
					HrGrapherActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// DEAD goes through showStatus(1), which also stops the collector.
							// TRACKING leaves the readout for the next sample, and any other state
							// shows its name.
							if (state == ChannelState.DEAD) {
								showStatus(1);
							} else if (state != ChannelState.TRACKING) {
								hrDisplay.setText(state.toString());
								hrDisplay.setTextColor(Color.GREEN);
							}
						}
					});
				}
			};

			
			// The returned history is a list of (time, bpm) pairs; when it is null or empty, range
			// setup is left to the first live sample.
			ArrayList<Pair<Double,Integer>> oldData = collectorBinder.attachSession(HrGrapherActivity.this, false, dataSource, sampleListener);

			if(oldData != null && oldData.size() > 0)
			{
				//NOTE: This padding formula must be kept in sync with the one in the sampleListener
				double minBPM = Math.max(oldData.get(0).second - 10, 0);
				double maxBPM = oldData.get(0).second + 10;
					
				//Blank graphs
				renderer.setXAxisMax(1);
				renderer.setYAxisMin(minBPM);
				renderer.setYAxisMax(maxBPM);
				pendingRangeReset = false; //We won't need the future sample call back to blank anymore
				// Clears points left over from an earlier connection so the replay does not
				// duplicate them.
				heartRateSeries.clear(); //Reset any staged data from last session
	
				//Catch up on old heart rates
				boolean occursXAxis, occursytop, occursybottom;
				occursXAxis = false;
				occursytop = false;
				occursybottom = false;
				// Out-of-range flags are gathered over the whole history and applied once after
				// the loop. A time above 1 counts as past the value 1 given to setXAxisMax.
				for(int i = 0; i < oldData.size(); i++)
				{
					if(oldData.get(i).first > 1)
					{
						occursXAxis = true;
					}
	
					if(oldData.get(i).second > maxBPM)
					{
						occursytop = true;
					}
	
					if(oldData.get(i).second < minBPM)
					{
						occursybottom = true;
					}
	
					heartRateSeries.add(oldData.get(i).first, oldData.get(i).second);
				}
	
				if(occursXAxis)
				{
					//Expand the X axis
					renderer.setXAxisMax(-Double.MAX_VALUE);
				}
	
				if(occursytop)
				{
					renderer.setYAxisMax(-Double.MAX_VALUE);
				}
	
				if(occursybottom)
				{
					renderer.setYAxisMin(Double.MAX_VALUE);
				}
	
				chart.repaint();
			}
			else
			{
				pendingRangeReset = true;
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			setActivated(false);
	
			Toast.makeText(HrGrapherActivity.this, "HR Collector Disconnected", Toast.LENGTH_SHORT).show();
		}};

	/**
	 * Only a changed value turns the graph off, through showStatus(0), which also stops the
	 * collector; setting the same value again does nothing but store it.
	 */
	public static void setDataSource(int source) {
		if( dataSource != source )
			HrGrapherActivity.instance.showStatus(0);
		dataSource = source;
	}
	/**
	 * -1 means no source has been chosen, which makes the power button open the preferences screen
	 * instead of starting the collector; onCreate overwrites this field from preferences.
	 */
	private static int dataSource = 1;
	
	public static void setKeepScreenOn(boolean enabled) { keepScreenOn = enabled; }
	
	/**
	 * Stops the collector before any text change, even for an unknown code: showStatus(2) stops it
	 * and returns with the readout untouched.
	 */
	private void showStatus(int status) {
		stopCollector();
		switch (status)
		{
			//Off
			case 0: hrDisplay.setText(R.string.off_status_text );
				break;
			
			//Failed
			case 1: hrDisplay.setText( "Error" );
				break;
			
			default: return;
		}
		//Draw red
		hrDisplay.setTextColor(Color.RED);
	}
	
	/**
	 * Needs the content view already set, because the chart view is added to the graph holder
	 * layout at the end.
	 */
	public void initChart() 
	{
		renderer = new XYMultipleSeriesRenderer(2);
        renderer.setAxisTitleTextSize(16.0f);

        renderer.setChartTitleTextSize(20.0f);
        renderer.setLabelsTextSize(15.0f);
        renderer.setPointSize(5.0f);
        renderer.setMargins(new int[]{30, 20, 10, 10});

		//Series renderer
	    int[] colors = new int[] {Color.WHITE};
	    PointStyle[] styles = new PointStyle[] {PointStyle.POINT};
	    
	    //Each series requires its own renderer. These can changed for style
        for (int i = 0; i < 1; i++) 
        {
          XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
          seriesRenderer.setColor(colors[i]);
          seriesRenderer.setPointStyle(styles[i]);
          renderer.addSeriesRenderer(seriesRenderer);
        }

        int len = renderer.getSeriesRendererCount();
        for (int i = 0; i < len; i++) 
        {
        	//Change the width of the points
        	((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setLineWidth(6.0f);
        }
                  
        //Mostly aesthetics
        renderer.setYTitle("Heart Rate (BPM)");
        renderer.setXTitle("Minutes from Start");
		renderer.setAxesColor(Color.LTGRAY);
		renderer.setLabelsColor(Color.LTGRAY);
        renderer.setXLabels(12);
        renderer.setYLabels(10);
        renderer.setShowGrid(true);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setPanEnabled(false,false);
        renderer.setZoomEnabled(false,false);
        renderer.setShowLegend(false);
        renderer.setLabelsColor(Color.WHITE);
        renderer.setXLabelsColor(Color.LTGRAY);
        renderer.setYLabelsColor(0, Color.LTGRAY);

    	//This is the most interesting part :)
        XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
        heartRateSeries = new XYSeries("Heart Rate", 0);
        dataSet.addSeries(heartRateSeries);

        // The last argument is the smoothness of the cubic line drawn through the points.
        chart = ChartFactory.getCubeLineChartView(this, dataSet, renderer, 0.3f);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLayout_GraphHolder);
        layout.addView(chart);
	}

	@Override
	public void onCreate(Bundle bundle) 
	{
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Log.i("HeartRateGrapher", "Version: " + pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("HeartRateGrapher", "Version: " + e.toString() );
		}		
		super.onCreate(bundle);
		instance = this;
		setContentView(R.layout.main);
		
		initChart();
		
		hrDisplay = (TextView)this.findViewById(R.id.textView_HrDisplay);
		hrDisplay.setText("");
		
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		activated = settings.getBoolean(activatedPrefKey, false);
		keepScreenOn = settings.getBoolean("PREF_KEEP_SCREEN_ON", false);
		// A missing preference gives -1, so a first launch has no data source until one is picked
		// in preferences.
		dataSource = settings.getInt("PREF_DATA_SOURCE", -1);
		
		// Restores the zero-reading warning that onSaveInstanceState recorded before the activity
		// was recreated.
		if (bundle != null)
		{
			int vis = bundle.getInt("HrGrapherActivity.alertText");
			if (vis == View.VISIBLE)
			{
				TextView message = (TextView) findViewById(R.id.textView_ZeroDetectedMessage);
				message.setVisibility(vis);
				message.setTextColor(Color.RED);
			}
		}
		hrDisplay = (TextView) this.findViewById(R.id.textView_HrDisplay);
		hrDisplay.bringToFront();
		
		//If we were previously activated then restart it
		if(activated)
			startCollector();
		else {
			hrDisplay.setText(R.string.off_status_text);
			hrDisplay.setTextColor(Color.RED);
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		this.menu = menu;
		getMenuInflater().inflate(R.menu.action_bar_menu, menu);
		
		// Item 0 is the power toggle and item 1 opens settings; the power item's checked state and
		// icon mirror activated.
		menu.getItem(0).setChecked(activated);
		menu.getItem(0).setIcon(activated ? R.drawable.ic_action_ic_lock_power_on : R.drawable.ic_lock_power_off);
		
		menu.getItem(1).setIcon(R.drawable.ic_menu_preferences);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Uses menu from onCreateOptionsMenu, so it expects the options menu to have been created.
	 */
	void showPowerOff( boolean isError ) {
		MenuItem powerItem = menu.getItem(0);
		powerItem.setIcon( R.drawable.ic_lock_power_off );
		powerItem.setChecked( false );
		
		// Only shows a status while activated, and showStatus then stops the collector, which
		// clears activated.
		if( activated ) // was connected, not canceling
			showStatus( isError ? 1 : 0 );
		
		TextView notZero = (TextView)findViewById(R.id.textView_ZeroDetectedMessage);
		notZero.setVisibility(View.INVISIBLE);
	}
		
    /**
     * Handles activation updates
     * */
	void setActivated( boolean isEnabled ) {
		// commit writes the flag synchronously, so the value onCreate reads on the next launch is
		// already stored.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(activatedPrefKey, isEnabled);
		editor.commit();
		
		activated = isEnabled;
		
		if( !isEnabled ) {
			// Rebuilding the menu on disable makes onCreateOptionsMenu reset the power item to
			// unchecked with the off icon.
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The service is started before it is bound, and activation is recorded whatever the bind
	 * returns.
	 */
	protected void startCollector() 
	{
		//Start the collector service
		Intent bindIntent = new Intent(this, HrCollectorService.class);
		startService(bindIntent);
		
		//Bind to the collector service
		serviceBound = bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
		if(!serviceBound)
		{
			//Failed to bind
			Toast.makeText(this, "Failed to bind to service", Toast.LENGTH_SHORT).show();
			unbindService(serviceConnection);
			serviceBound = false;
		}
		
		//Remember that we have connected
		setActivated(true);
	}
	
	protected void stopCollector()
	{
		// Unbinds before stopping the service, then records the graph as off.
		if(serviceBound)
		{
			//Unbind collector service
			unbindService(serviceConnection);
			collectorBinder = null;
			serviceBound = false;
		}
		
		//Turn off collector service
		Intent bindIntent = new Intent(this, HrCollectorService.class);
		stopService(bindIntent);
		
		//Remember we have turned the service off
		setActivated(false);
	}

	@Override
	protected void onDestroy() 
	{
		// Saves the keep-screen-on setting and the current data source, which onCreate reads back.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("PREF_KEEP_SCREEN_ON", keepScreenOn);
		editor.putInt("PREF_DATA_SOURCE", dataSource);
		editor.commit();
			
		// Unbinds without stopping the service or changing activated, so onCreate can restart the
		// collector later.
		if(serviceBound)
		{
			unbindService(serviceConnection);
			collectorBinder = null;
			serviceBound = false;
		}
		
		instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_power:
				// check data source
				if( dataSource == -1 )
				{
					Intent pref = new Intent(this, HrPreferenceActivity.class);
					this.startActivity( pref );
					return true;
				}

				
				// Checked means the graph is on, so an unchecked item turns on: the series is
				// cleared and the collector started.
				boolean isPowerOn = item.isChecked();
				if( !isPowerOn ) {
					item.setIcon( R.drawable.ic_action_ic_lock_power_on );
					heartRateSeries.clear();
					startCollector();
				} else {
					item.setIcon( R.drawable.ic_lock_power_off );
					
					// When turning off, the collector is stopped through showStatus(0) only if
					// activated is still set.
					if( activated ) // was connected, not canceling
						showStatus( 0 );
					
					TextView notZero = (TextView)findViewById(R.id.textView_ZeroDetectedMessage);
					notZero.setVisibility(View.INVISIBLE);
				}
				item.setChecked( !isPowerOn );
				return true;
			case R.id.action_settings:
				Intent pref = new Intent(this, HrPreferenceActivity.class);
				this.startActivity( pref );
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied on every resume, so a change to the setting takes effect when the user returns
		// from preferences.
		if( keepScreenOn )
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		TextView zeroWarning = (TextView) findViewById(R.id.textView_ZeroDetectedMessage);
		// The visibility constant saved here is compared with View.VISIBLE in onCreate to restore
		// the warning.
		outState.putInt("HrGrapherActivity.alertText", zeroWarning.getVisibility());
	}
}
