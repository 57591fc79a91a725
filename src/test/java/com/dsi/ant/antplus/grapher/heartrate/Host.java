package com.dsi.ant.antplus.grapher.heartrate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dsi.ant.plugins.antplus.heartrate.HeartRateService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.BleApi;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.SensorsApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import search.PluginSearch;

/**
 * Plays the host's and the device's part for a run under Robolectric: the collector service and
 * the ANT+ plugin stand-in are created and registered for binding, the plugin's package is
 * installed if asked, and Google Play services starts as a fresh device.
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    final HrCollectorService collector = Robolectric.setupService(HrCollectorService.class);
    final HeartRateService antPlugin = Robolectric.setupService(HeartRateService.class);

    Host(boolean pluginInstalled)
    {
        // As on a device, unbinding doesn't report a disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        register(new ComponentName(app, HrCollectorService.class), collector);
        register(new ComponentName(PluginSearch.PLUGIN_PACKAGE, HeartRateService.class.getName()), antPlugin);
        if (pluginInstalled)
        {
            PackageInfo plugin = new PackageInfo();
            plugin.packageName = PluginSearch.PLUGIN_PACKAGE;
            plugin.applicationInfo = new ApplicationInfo();
            plugin.applicationInfo.packageName = PluginSearch.PLUGIN_PACKAGE;
            shadowOf(app.getPackageManager()).installPackage(plugin);
        }
        Fitness.SensorsApi = new SensorsApi();
        Fitness.BleApi = new BleApi();
        GoogleApiClient.connectionFailure = null;
    }

    private void register(ComponentName component, Service service)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, service.onBind(null));
    }

    /** Launches the main screen with the data source saved as chosen earlier. */
    static ActivityController<HrGrapherActivity> launch(int dataSource)
    {
        RuntimeEnvironment.getApplication().getSharedPreferences("HrGrapherActivity", Context.MODE_PRIVATE)
                .edit().putInt("PREF_DATA_SOURCE", dataSource).commit();
        return launch();
    }

    static ActivityController<HrGrapherActivity> launch()
    {
        ActivityController<HrGrapherActivity> controller = Robolectric.buildActivity(HrGrapherActivity.class).setup();
        idle();
        return controller;
    }

    /** The action bar's menu, as the activity built it. */
    static Menu menu(HrGrapherActivity activity)
    {
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** A tap on an action bar item. */
    static void tap(HrGrapherActivity activity, int itemId)
    {
        menu(activity).performIdentifierAction(itemId, 0);
        idle();
    }

    /** A choice in the settings screen. */
    static void choose(Preference preference, Object value)
    {
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    static TextView status(HrGrapherActivity activity)
    {
        return activity.findViewById(R.id.textView_HrDisplay);
    }

    static void idle()
    {
        ShadowLooper.idleMainLooper();
    }
}
