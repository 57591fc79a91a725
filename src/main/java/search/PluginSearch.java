package search;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import status.ChannelState;
import status.ResultCode;

/**
 * Base of a connection to an ANT+ plugin, a service of the ANT+ plugins package, which is a
 * separate app on the device. It binds to the plugin's service, asks it to search for a sensor and
 * turns the service's replies into the listeners' callbacks on the main thread.
 */
public abstract class PluginSearch
{
    public static final String PLUGIN_PACKAGE = "com.dsi.ant.plugins.antplus";

    /**
     * Message.what of the requests to the plugin service (search, close) and of its replies. A
     * RESULT has the ResultCode ordinal in arg1, the ChannelState ordinal in arg2 and the device
     * name under "name"; a STATE has the ChannelState ordinal in arg1; DATA is read by the plugin.
     */
    public static final int MSG_SEARCH = 1, MSG_CLOSE = 2, MSG_RESULT = 3, MSG_STATE = 4, MSG_DATA = 5;

    private static String missingDependencyName;
    private static String missingDependencyPackage;

    public interface SearchListener
    {
        void onSearchResult(PluginSearch plugin, ResultCode result, ChannelState state);
    }

    public interface SearchErrorListener
    {
        void onStateChanged(ChannelState state);
    }

    /**
     * Takes the service's replies on the main thread, and the result of a bind that failed, so
     * that a closed search drops both alike.
     */
    private final Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            handleReply(msg);
        }
    };
    private final Messenger replyMessenger = new Messenger(handler);
    private Context context;
    private SearchListener searchListener;
    private SearchErrorListener errorListener;
    private Messenger service;
    private boolean bound;
    private boolean closed;
    private String name;

    private final ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            service = new Messenger(binder);
            send(MSG_SEARCH);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            service = null;
            if (!closed)
            {
                errorListener.onStateChanged(ChannelState.DEAD);
            }
        }
    };

    protected abstract Intent getServiceBindIntent();

    protected abstract String getPluginPrintableName();

    protected abstract void handlePluginData(Bundle data);

    public static String getMissingDependencyName()
    {
        return missingDependencyName;
    }

    public static String getMissingDependencyPackage()
    {
        return missingDependencyPackage;
    }

    /**
     * Binds to the plugin's service. A plugin package that is not installed, or a service that
     * can't be bound, ends the search with DEPENDENCY_NOT_INSTALLED; results always arrive after
     * this returns.
     */
    protected SearchHandle start(Context context, SearchListener searchListener, SearchErrorListener errorListener)
    {
        this.context = context;
        this.searchListener = searchListener;
        this.errorListener = errorListener;
        Intent intent = getServiceBindIntent();
        String pluginPackage = intent.getComponent().getPackageName();
        try
        {
            context.getPackageManager().getPackageInfo(pluginPackage, 0);
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            bound = false;
        }
        if (!bound)
        {
            missingDependencyName = getPluginPrintableName();
            missingDependencyPackage = pluginPackage;
            handler.sendMessage(Message.obtain(handler, MSG_RESULT, ResultCode.DEPENDENCY_NOT_INSTALLED.ordinal(),
                    ChannelState.DEAD.ordinal()));
        }
        return new SearchHandle(this);
    }

    public String getName()
    {
        return name;
    }

    /**
     * Ends the search or the connection; the plugin reports nothing afterwards.
     */
    public void close()
    {
        if (closed) return;
        closed = true;
        send(MSG_CLOSE);
        if (bound)
        {
            context.unbindService(connection);
            bound = false;
        }
    }

    private void send(int what)
    {
        if (service == null) return;
        Message msg = Message.obtain(null, what);
        msg.replyTo = replyMessenger;
        try
        {
            service.send(msg);
        }
        catch (RemoteException e)
        {
            Log.w("PluginSearch", "Plugin service unreachable: " + e);
        }
    }

    private void finishSearch(ResultCode result, ChannelState state)
    {
        if (result != ResultCode.SUCCESS)
        {
            close();
        }
        searchListener.onSearchResult(this, result, state);
    }

    private void handleReply(Message msg)
    {
        if (closed) return;
        switch (msg.what)
        {
            case MSG_RESULT:
                name = msg.getData().getString("name");
                finishSearch(ResultCode.values()[msg.arg1], ChannelState.values()[msg.arg2]);
                break;
            case MSG_STATE:
                errorListener.onStateChanged(ChannelState.values()[msg.arg1]);
                break;
            case MSG_DATA:
                handlePluginData(msg.getData());
                break;
        }
    }
}
