// Stand-in for DroidNet (not served here): follows Android's connectivity broadcasts and tells its listeners.
package com.droidnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class DroidNet {
    private static DroidNet instance;

    private final Context context;
    private final List<DroidListener> listeners = new ArrayList<>();
    private boolean connected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            boolean now = readConnected();
            if (now == connected) return;
            connected = now;
            for (DroidListener l : new ArrayList<>(listeners)) l.onInternetConnectivityChanged(now);
        }
    };

    private DroidNet(Context context) {
        this.context = context.getApplicationContext();
        connected = readConnected();
        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Each call starts following the given application's connectivity (one per application start). */
    public static DroidNet init(Context context) {
        instance = new DroidNet(context);
        return instance;
    }

    public static DroidNet getInstance() {
        return instance;
    }

    /** The listener is told the current state (posted on the main looper), then every change. */
    public void addInternetConnectivityListener(DroidListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onInternetConnectivityChanged(connected);
        });
    }

    public void removeInternetConnectivityChangeListener(DroidListener listener) {
        listeners.remove(listener);
    }

    public void removeAllInternetConnectivityChangeListeners() {
        listeners.clear();
    }

    private boolean readConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
