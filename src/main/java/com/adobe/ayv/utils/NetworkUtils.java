/*
 * Tracks whether the device has an active connection and tells listeners when it changes. Each
 * resumed activity starts monitoring and each paused one stops it, and a reference count keeps one
 * connectivity receiver registered while at least one monitor is active. Every broadcast, and each
 * first monitor call, feeds the active NetworkInfo into updateNetworkInfo, which caches it,
 * recomputes the connected flag and dispatches a PropertyChange on the signal when anything
 * differs. The synchronized methods guard the cached info, the flag and the count.
 */
package com.adobe.ayv.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {

    /**
     * Fetched lazily on the first update and only used to report whether the active network is
     * metered.
     */
    private ConnectivityManager _connectivityManager;
    /**
     * Stays false until the first update; isOnline returns it.
     */
    private boolean _isConnected = false;
    /**
     * Last active network seen; null means no active network.
     */
    private NetworkInfo _networkInfo = null;
    private Context _context;
    /**
     * Number of monitor calls not yet matched by a stop call.
     */
    private int _monitorCount = 0;
    private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>> _networkChangedSignal;

    /**
     * Reads the active network from the context the broadcast arrives with and runs the shared
     * update.
     */
    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context
                            .CONNECTIVITY_SERVICE);
            updateNetworkInfo(cm.getActiveNetworkInfo());
        }
    };

    @Inject
    public NetworkUtils(SignalFactory signalFactory, Application app) {
        this._context = app;

        // Only the resumed and paused callbacks do work, so monitoring lasts while some activity
        // is resumed. Example: A pauses and B resumes; the count goes 1 to 0 and the receiver is
        // dropped, then 0 to 1 and it is registered again with a fresh read.
        app.registerActivityLifecycleCallbacks(new
                Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle
                    outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                monitorNetworkState();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                stopMonitoringNetworkState();
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle
                    savedInstanceState) {
            }
        });

        this._networkChangedSignal = signalFactory.createSignal();
    }

    public synchronized void monitorNetworkState() {
        // Only the first monitor registers; it also reads the state at once so isOnline is correct
        // without waiting for a broadcast.
        if (this._monitorCount == 0) {
            _context.registerReceiver(_connectivityReceiver, new
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            this.updateNetworkInfo();
        }
        _monitorCount += 1;
    }

    public synchronized void stopMonitoringNetworkState() {
        // Only the call that takes the count from 1 to 0 unregisters. Example: count 2 goes to 1
        // and the receiver stays; the next stop unregisters it and leaves 0; a further stop
        // changes nothing, as the check below keeps the count from going negative.
        if (this._monitorCount == 1) {
            _context.unregisterReceiver(_connectivityReceiver);
        }
        if (_monitorCount > 0) {
            _monitorCount -= 1;
        }
    }

    /**
     * Not synchronized itself; the overload it calls holds the lock.
     */
    public void updateNetworkInfo() {
        ConnectivityManager cm =
                (ConnectivityManager) MainApplication.getAppContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        updateNetworkInfo(networkInfo);
    }

    /**
     * Takes the lock for the whole update, so the listeners are also notified while it is held.
     */
    synchronized void updateNetworkInfo(NetworkInfo networkInfo) {
        if (this._connectivityManager == null) {
            this._connectivityManager = (ConnectivityManager) this._context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        boolean change = false;
        // Kept so listeners receive the previous info together with the new one.
        NetworkInfo prev = _networkInfo;

        // Two cases count as a change: a network that differs field by field replaces the cache
        // and recomputes the flag, while an equal one still updates the flag if its connected
        // status no longer matches, for example when the same instance is passed again.
        if (!areNetworkInfosEqual(_networkInfo, networkInfo)) {
            change = true;
            _networkInfo = networkInfo;
            _isConnected = (_networkInfo != null) && (_networkInfo
                    .isConnected());
        } else if ((_networkInfo != null) && (_networkInfo.isConnected()
                != _isConnected)) {
            change = true;
            _isConnected = _networkInfo.isConnected();
        }

        // Logs the new network, or none, then notifies listeners; nothing is sent when neither
        // case above applied.
        if (change) {
            if (this._networkInfo != null) {
                DpsLog.d(DpsLogCategory.UTILS, "Network: %s", MoreObjects
                        .toStringHelper(this._networkInfo)
                        .add("type", this._networkInfo.getTypeName())
                        .add("subtype", this._networkInfo.getSubtypeName())
                        .add("extra", this._networkInfo.getExtraInfo())
                        .add("state", this._networkInfo.getState())
                        .add("detailedState", this._networkInfo
                                .getDetailedState())
                        .add("isAvailable", this._networkInfo.isAvailable())
                        .add("isFailover", this._networkInfo.isFailover())
                        .add("isRoaming", this._networkInfo.isRoaming())
                        .add("reason", this._networkInfo.getReason())
                        .add("isMetered", ConnectivityManagerCompat
                                .isActiveNetworkMetered(this
                                        ._connectivityManager))
                        .toString());
            } else {
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");
            }
            // Carries the previous and the new NetworkInfo, either of which may be null.
            PropertyChange<NetworkUtils> propChange = new PropertyChange<>
                    (this, null, prev, _networkInfo, this);
            _networkChangedSignal.dispatch(propChange);
        }

    }

    /**
     * Synchronized so a reader sees the flag last written under the same lock.
     */
    public synchronized boolean isOnline() {
        return this._isConnected;
    }

    /**
     * Listeners subscribe here for each connectivity change that updateNetworkInfo detects.
     */
    public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /**
     * Equal when both are the same reference (so two nulls match) or both are non-null and agree
     * on type, subtype, state, detailed state, availability, failover, roaming, extra info and
     * reason; one null and one non-null never match.
     */
    boolean areNetworkInfosEqual(NetworkInfo l, NetworkInfo r) {
        return l == r || l != null && r != null && Objects.equal(l
                .getType(), r.getType()) && Objects.equal(l.getSubtype(), r
                .getSubtype()) && Objects.equal(l.getState(), r.getState()) &&
                Objects.equal(l.getDetailedState(), r.getDetailedState()) &&
                Objects.equal(l.isAvailable(), r.isAvailable()) && Objects
                .equal(l.isFailover(), r.isFailover()) && Objects.equal(l
                .isRoaming(), r.isRoaming()) && Objects.equal(l
                .getExtraInfo(), r.getExtraInfo()) && Objects.equal(l
                .getReason(), r.getReason());
    }
}
