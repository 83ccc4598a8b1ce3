/*
 * Two-way control channel between a data service and its UI, carried by broadcasts. sendServiceCmd
 * sends an int command on the server action, and sendUISate sends an int state on the UI action;
 * each Intent is tagged with a data type. One instance, registered on construction, listens to
 * both actions. It routes commands to OBDDataServiceCallback and states to OBDDataUICallback.
 * Either callback may be null, and that direction is then ignored. Close unregisters.
 */
package com.teltario.aoausbconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class OBDServiceUIBroadcastReceiver extends BroadcastReceiver {

    private static String TAG = OBDServiceUIBroadcastReceiver.class.getSimpleName();

    // sender
    public static final String OBDDataToServerAction = "tw.com.baoruch.obddata.server.action.broadcast";
    public static final String OBDDataToUIAction = "tw.com.baoruch.obddata.ui.action.broadcast";


    // type
    public static final int DATA_TYPE_CMD = 1;
    /**
     * Each Intent's DATA_TYPE must match its action: a command arriving on the UI action, or a
     * state on the server action, is dropped.
     */
    public static final int DATA_TYPE_STATE = 2;

    public static final String DATA_TYPE = "dataType";
    public static final String CMD_TYPE = "cmdType";
    public static final String STATE_TYPE = "stateType";


    // cmd type
    public static final int TS_CMD_CHECK_SERVICE_START = 1;
    public static final int TS_CMD_START_BT_CONNECT = 17;
    public static final int TS_CMD_START_GET_OBD_DATA = 33;
    public static final int TS_CMD_STOP_GET_OBD_DATA = 34;

    // state type
    public static final int TU_STATE_SERVICE_START = 1;
    public static final int TU_STATE_CONNECT_OK = 2;



    /**
     * The broadcast reaches every registered instance, including one in the sender's own process,
     * so an object holding both callbacks also hears its own commands.
     */
    public static void sendServiceCmd(Context context, int value) {
        Intent intent = new Intent();
        intent.setAction(OBDDataToServerAction);
        intent.putExtra(DATA_TYPE, DATA_TYPE_CMD);
        intent.putExtra(CMD_TYPE, value);
        context.sendBroadcast(intent);
    }

    public static void sendUISate(Context context, int value) {
        Intent intent = new Intent();
        intent.setAction(OBDDataToUIAction);
        intent.putExtra(DATA_TYPE, DATA_TYPE_STATE);
        intent.putExtra(STATE_TYPE, value);
        context.sendBroadcast(intent);
    }




    // data
    private Context mContext = null;
    private OBDDataServiceCallback mServiceCallback = null;
    private OBDDataUICallback mUICallback = null;

    /**
     * Registers for both actions at once; a failure is only logged, and the object then receives
     * nothing.
     */
    public OBDServiceUIBroadcastReceiver(Context context, OBDDataServiceCallback serviceCallback, OBDDataUICallback uiCallback) {
        mContext = context;
        mServiceCallback = serviceCallback;
        mUICallback = uiCallback;
        try {
            register();
        } catch (Exception e) {
            Log.e(TAG, "Exception" + e);
        }
    }

    public interface OBDDataServiceCallback {
        void getCommand(int value);
    }

    public interface OBDDataUICallback {
        void getServiceState(int value);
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
        filter.addAction(OBDDataToServerAction);
        filter.addAction(OBDDataToUIAction);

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
        // A missing DATA_TYPE reads as 0, which matches neither DATA_TYPE_CMD nor DATA_TYPE_STATE,
        // so such Intents are ignored.
        if (OBDDataToServerAction.equals(action)) {
            if (mServiceCallback != null) {
                int dataType = intent.getExtras().getInt(DATA_TYPE);
                if (dataType == DATA_TYPE_CMD) {
                    int value = intent.getExtras().getInt(CMD_TYPE);
                    mServiceCallback.getCommand(value);
                }
            }
        } else if (OBDDataToUIAction.equals(action)) {
            if (mUICallback != null) {
                int dataType = intent.getExtras().getInt(DATA_TYPE);
                if (dataType == DATA_TYPE_STATE) {
                    int value = intent.getExtras().getInt(STATE_TYPE);
                    mUICallback.getServiceState(value);
                }
            }
        }
    }

}
