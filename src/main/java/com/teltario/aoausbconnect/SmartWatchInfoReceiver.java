/*
 * Passes two fatigue counters between components as a broadcast. sendFatigueInfo packs the current
 * and total doze counts as int extras under one action. An instance, registered on construction,
 * reads them back in onReceive and hands them to SmartWatchInfoCallback. The Intent carries no
 * type or event tag, so every Intent with this action is treated as fatigue data. Close
 * unregisters.
 */
package com.teltario.aoausbconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class SmartWatchInfoReceiver extends BroadcastReceiver {

    private static String TAG = "SmartWatchInfo";

    public static final String SendSmartWatchInfoDataAction = "com.teltario.smartwatch.action.broadcast";

    // doze
    public static final String D_DOZE_CURRENT = "doze_current";
    public static final String D_DOZE_TOTAL = "doze_total";

    /**
     * Both counts always travel together, and the callback receives them as one pair.
     */
    public static void sendFatigueInfo(Context context, int doze_current, int doze_total) {
        Intent intent = new Intent();
        intent.setAction(SendSmartWatchInfoDataAction);
        intent.putExtra(D_DOZE_CURRENT, doze_current);
        intent.putExtra(D_DOZE_TOTAL, doze_total);
        context.sendBroadcast(intent);
    }


    // data
    private Context mContext = null;
    private SmartWatchInfoCallback mSmartWatchInfoCallback = null;

    /**
     * Registers at once; a failure is only logged, leaving an object that receives nothing.
     */
    public SmartWatchInfoReceiver(Context context, SmartWatchInfoCallback callback) {
        mContext = context;
        mSmartWatchInfoCallback = callback;

        try {
            register();
        } catch (Exception e) {
            Log.e(TAG, "Exception" + e);
        }
    }

    public interface SmartWatchInfoCallback {
        void getFatigueInfo(int doze_current, int doze_total);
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
        filter.addAction(SendSmartWatchInfoDataAction);

        mContext.registerReceiver(this, filter);

        Log.e(TAG, "-register");
    }

    public void unregister() {
        Log.e(TAG, "+unregister");
        mContext.unregisterReceiver(this);
        Log.e(TAG, "-unregister");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (SendSmartWatchInfoDataAction.equals(action)) {

            // Either count that is missing from the extras reads as 0.
            if (mSmartWatchInfoCallback != null) {
                int doze_current = intent.getExtras().getInt(D_DOZE_CURRENT);
                int doze_total = intent.getExtras().getInt(D_DOZE_TOTAL);
                mSmartWatchInfoCallback.getFatigueInfo(doze_current, doze_total);
            }

        }
    }

}
