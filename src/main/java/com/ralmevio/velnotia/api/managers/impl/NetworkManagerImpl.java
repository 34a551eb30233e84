/*
 * Answers whether the device has a usable network and counts send failures while it does. init
 * reads the retry settings from ConfigurationManager and gets Android's ConnectivityManager from
 * the context held by ContextManager. isAllowedToAccessNetwork and failToSendMessage use that
 * manager, so init must run first. The class also supplies a BroadcastReceiver and a matching
 * IntentFilter for another class to register. When a connectivity broadcast finds the network up,
 * the receiver starts PipetteManager.synchronizeData on a new thread.
 */
package com.ralmevio.velnotia.api.managers.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.velnotia.api.managers.ContextManager;
import com.ralmevio.velnotia.api.managers.PipetteManager;

public class NetworkManagerImpl extends NetworkManager {
	private final String TAG = NetworkManagerImpl.class.getSimpleName();

	private ConnectivityManager connectivityManager;

	/**
	 * Raised by failToSendMessage only.
	 */
	private int numberOfFailures;
	private int delay;
	private int maxNumberOfConsecutiveFailures;

	private boolean waiting = false;
	private boolean trying = false;
	private BroadcastReceiver broadcastReceiver = new NetworkBroadcastReceiver();
	/**
	 * Matches Android's connectivity-change broadcast; registering this filter with
	 * broadcastReceiver is left to whoever calls the two getters below.
	 */
	private IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);


    /**
     * Called when network has been changed
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {
        private static final String TAG = "NetworkBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive intent Action = "+intent.getAction());
            // A broadcast that arrives before init has set connectivityManager is only logged.
            if(connectivityManager != null){
                // Goes through the NetworkManager singleton rather than this receiver's outer
                // instance.
                boolean isNetworkAvailable = NetworkManager.getInstance().isAllowedToAccessNetwork();
                Log.i(TAG, "onReceive Network is available = "+isNetworkAvailable );
                try {
                    if (isNetworkAvailable) {
                        // onReceive runs on the app's main thread, so the sync runs on a new
                        // thread, and each broadcast that finds the network up starts another one.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "onReceive Network available, synchronizeData");
                                PipetteManager.synchronizeData();
                            }
                        });
                        t.start();
                    }
                    else
                    {
                        Log.i(TAG, "onReceive Network disconnected");
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "onReceive Network exception e:"+e);
                }
            }
            else
            {
                Log.i(TAG, "onReceive connectivityManager null!");
            }
        }
    }

    @Override
    public void init() {
        Log.i(TAG, "NetworkManagerImpl init");
        // getInt parses the stored strings, so the defaults give delay 6000 and
        // maxNumberOfConsecutiveFailures 3.
        delay = ConfigurationManager.getInstance().getInt("network.timeToWaitAfterFailures");
        maxNumberOfConsecutiveFailures = ConfigurationManager.getInstance().getInt("network.maxNbOfFailures");
        Log.i(TAG, "numberOfConsecutiveFailures=" + delay
                + ", maxNumberOfConsecutiveFailures=" + maxNumberOfConsecutiveFailures);

        // ContextManager must already hold a Context, or this line throws NullPointerException.
        connectivityManager = (ConnectivityManager)ContextManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void failToSendMessage(DeviceMessage deviceMessage) {
        // A failure is counted only while the network reports connected and trying is false, so
        // failures while offline do not raise the count.
        if (isAllowedToAccessNetwork() && !trying) {
            numberOfFailures++;
        }
    }

    @Override
    public boolean isAllowedToAccessNetwork() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network gives false, and a network that is still connecting already counts as
        // allowed.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

	@Override
	public void failToAccessNetwork() {
        Log.i(TAG, "failToAccessNetwork");
	}

	@Override
	public void loadMessages() {
        Log.i(TAG, "loadMessages");
	}

	@Override
	public void persistMessages() {
        Log.i(TAG, "persistMessages");
	}

	private void checkNetworkStatus() {
        Log.i(TAG, "checkNetworkStatus");
	}

    public BroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }

    public IntentFilter getFilter() {
        return filter;
    }
}
