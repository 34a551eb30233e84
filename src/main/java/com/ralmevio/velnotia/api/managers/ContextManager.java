package com.ralmevio.velnotia.api.managers;

import android.content.Context;
import android.provider.Settings;

/**
 * Holds the application context for the static helpers and managers of the virtual gateway.
 * VirtualGateway sets it in initialize, before any manager is created.
 */
public final class ContextManager {

    private static ContextManager instance;

    private static Context context;

    public static synchronized ContextManager getInstance() {
        if (instance == null) {
            instance = new ContextManager();
        }
        return instance;
    }

    public static void setContext(Context aContext) {
        context = aContext;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The id of this phone (Settings.Secure.ANDROID_ID).
     */
    public String getSerialNumber() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
