/*
 * Feeds made-up locations to the system through a location test provider. The constructor checks
 * that this app may mock locations, removes any test provider with the same name, then adds and
 * enables a new one; mCanUse records whether that worked. The shorter pushLocation overloads fill
 * in defaults and call the full one, which does nothing unless setup succeeded. shutdown disables
 * and removes the provider. clearLocation and isLocationProviderEnabled do nothing, or return
 * false, while mLocationManager is null, which is the case when setup was skipped or failed.
 */
package com.teltario.aoausbconnect;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

public class GpsMockManager {
    private static final String TAG = "GpsMockManager";
    String mProviderName = null;
    Context mContext = null;
    /**
     * True only after the provider was both added and enabled.
     */
    boolean mCanUse = false;
    LocationManager mLocationManager = null;

    public GpsMockManager(Context context) {
        // Defaults to the GPS provider name.
        this(context, LocationManager.GPS_PROVIDER);
    }

    public GpsMockManager(Context context, String providerName) {
        mProviderName = providerName;
        mContext = context;

        Log.i(TAG, "isAllowMockLocations: " + isAllowMockLocations(context));

        // With no name or no mock permission, setup stops here: mLocationManager stays null and
        // mCanUse false.
        if (providerName == null)
            return;

        if (!isAllowMockLocations(context))
            return;

        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Removes an earlier test provider with this name before adding a new one; a failure here
        // is logged and setup goes on.
        for (String name : mLocationManager.getAllProviders()) {
            if (providerName.equals(name)) {
                try {
                    mLocationManager.removeTestProvider(name);
                    Log.w(TAG, "removeTestProvider: n=" + name);
                } catch (Exception e) {
                    Log.w(TAG, "error: ", e);
                }
            }
        }

        try {
            // Arguments in order: needs network, satellite or cell (all false), has monetary cost
            // (false), supports altitude, speed and bearing (all true), then low power and fine
            // accuracy.
            mLocationManager.addTestProvider(mProviderName, false, false, false, false, true, true, true, Criteria.POWER_LOW,
                    Criteria.ACCURACY_FINE);
            mLocationManager.setTestProviderEnabled(mProviderName, true);
            mCanUse = true;
        } catch (Exception e) {
            Log.e(TAG, "error: ", e);
            // Undoes any partial setup, ignoring its own errors, and leaves the manager unusable.
            try {
                mLocationManager.setTestProviderEnabled(mProviderName, false);
                mLocationManager.removeTestProvider(mProviderName);
            } catch (Exception ev) {
                Log.e(TAG, "error_1: ", ev);
            }
            mLocationManager = null;
            mCanUse = false;
        }

        Log.i(TAG, "isLocationProviderEnabled: " + isLocationProviderEnabled());
    }

    @SuppressLint("NewApi")
    public void pushLocation(double lat, double lon, double altitude, float bearing, float speed, float accuracy, long utcTime) {
        if (!mCanUse)
            return;

        Location location = new Location(mProviderName);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(utcTime);
        location.setAltitude(altitude);
        location.setBearing(bearing);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        try {
            mLocationManager.setTestProviderLocation(mProviderName, location);
        } catch (Exception e) {
            Log.e(TAG, "error: ", e);
        }
    }

    public void pushLocation(double lat, double lon, double altitude) {
        // The shorter overloads pass 0 for any missing bearing, speed or accuracy, and the current
        // wall-clock time for a missing utcTime.
        pushLocation(lat, lon, altitude, 0f, 0f, 0f, System.currentTimeMillis());
    }

    public void pushLocation(double lat, double lon, double altitude, float bearing, float speed) {
        pushLocation(lat, lon, altitude, bearing, speed, 0f, System.currentTimeMillis());
    }

    public void pushLocation(double lat, double lon, double altitude, float bearing, float speed, float accuracy) {
        pushLocation(lat, lon, altitude, bearing, speed, accuracy, System.currentTimeMillis());
    }

    public void pushLocation(double lat, double lon, double altitude, float bearing, float speed, long utcTime) {
        pushLocation(lat, lon, altitude, bearing, speed, 0f, utcTime);
    }

    /**
     * Clears mLocationManager and mProviderName, so a second call returns at once.
     */
    public void shutdown() {
        if (mLocationManager == null)
            return;

        try {
            mLocationManager.setTestProviderEnabled(mProviderName, false);
            mLocationManager.removeTestProvider(mProviderName);
        } catch (Exception e) {
            Log.e(TAG, "error: ", e);
        }

        mLocationManager = null;
        mProviderName = null;
    }

    public void clearLocation() {
        if (mLocationManager == null)
            return;

        try {
            mLocationManager.clearTestProviderLocation(mProviderName);
        } catch (Exception e) {
            Log.e(TAG, "error: ", e);
        }
    }

    public boolean isLocationProviderEnabled() {
        if (mLocationManager == null)
            return false;

        return mLocationManager.isProviderEnabled(mProviderName);
    }

    @SuppressLint("NewApi")
    public static boolean isAllowMockLocations(Context context) {
        boolean allowMockLocation = false;

        try {
            if (Build.VERSION.SDK_INT >= 23) {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                allowMockLocation = (appOpsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED);
            } else {
                allowMockLocation = !Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
            }
        } catch (Exception e) {
        }

        return allowMockLocation;
    }

    /**
     * Opens the developer settings screen by explicit class name; NEW_TASK lets a context that is
     * not an activity start it.
     */
    public static void startDevelopmentSettingsActivity(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.Settings$DevelopmentSettingsActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
