/*
 * Carries navigation data (direction, driving distance and road text) inside the app as a
 * broadcast. sendGoogleMapNaviInfo packs the three values as extras on a broadcast limited to the
 * app's own package. Each instance registers itself in its constructor and passes every matching
 * broadcast to its callback. Close unregisters it, and failures while registering or unregistering
 * are logged instead of thrown.
 */
package com.teltario.aoausbconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public class GoogleMapNaviInfoReceiver extends BroadcastReceiver {

    private static String TAG = "GoogleMapNaviInfo";

    private Context mContext;
    private GoogleMapNaviInfoCallback mGoogleMapNaviInfoCallback = null;

    /**
     * The only action this receiver's filter accepts.
     */
    public static final String SendGoogleMapNaviInfoDataAction =
            "com.teltario.f2.googlemap.naviinfo.action.broadcast";
    public static final String DataDirection = "direction";
    public static final String DataDrvDistance = "drvDistance";
    public static final String DataRoadInfo = "roadInfo";

    public interface GoogleMapNaviInfoCallback {
        void getNaviInfo(int direction, int drvDistance, String roadInfo);
    }

    public static void sendGoogleMapNaviInfo(Context context, int direction, int drvDistance, String roadInfo) {

        Intent intent = new Intent();
        intent.setAction(SendGoogleMapNaviInfoDataAction);
        // Limits delivery to receivers in the sending app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra(DataDirection, direction);
        intent.putExtra(DataDrvDistance, drvDistance);
        intent.putExtra(DataRoadInfo, roadInfo);

        context.sendBroadcast(intent);
    }

    /**
     * Registers at once, so each instance needs a matching Close on the same context.
     */
    public GoogleMapNaviInfoReceiver(Context context, GoogleMapNaviInfoCallback receiverCallback) {
        mContext = context;
        mGoogleMapNaviInfoCallback = receiverCallback;

        try {
            register();
        } catch (Exception e) {
            Log.e(TAG, "Exception" + e);
        }
    }

    public void Close() {
        try {
            unregister();
        } catch (Exception e) {
            Log.e(TAG, "Exception" + e);
        }
    }

    public void register() {
        Log.e(TAG, "+register");
        IntentFilter filter = new IntentFilter();
        filter.addAction(SendGoogleMapNaviInfoDataAction);
        // On API 33 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
        // reaching this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(this, filter);
        }
        Log.e(TAG, "-register");
    }

    public void unregister() {
        Log.e(TAG, "+unregister");
        // Throws if this receiver is not registered; Close catches and logs that.
        mContext.unregisterReceiver(this);
        Log.e(TAG, "-unregister");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();

        if (SendGoogleMapNaviInfoDataAction.equals(strAction)) {
            int direction = 0;
            int drvDistance = 0;
            String roadInfo = null;

            // Extras are read only when a callback is set; missing ints arrive as 0 and missing
            // road text as null.
            if (mGoogleMapNaviInfoCallback != null) {
                direction = intent.getIntExtra(DataDirection, 0);
                drvDistance = intent.getIntExtra(DataDrvDistance, 0);
                roadInfo = intent.getStringExtra(DataRoadInfo);
                mGoogleMapNaviInfoCallback.getNaviInfo(direction, drvDistance, roadInfo);
            }
        }
    }
}
