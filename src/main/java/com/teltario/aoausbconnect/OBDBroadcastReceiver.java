/*
 * Carries vehicle readings between components as Android broadcasts. The static send methods pack
 * one reading, or a four-value snapshot, into an Intent. That Intent has an "event" extra naming
 * the kind of reading and a value extra keyed by that same name. An instance registers itself on
 * construction, unpacks such Intents in onReceive and hands each value to its
 * OBDDataReceiverInterface. Senders and receivers must agree on these event strings and on the
 * typed getter used for each key. Close unregisters the instance from the context it was
 * registered with.
 */
package com.teltario.aoausbconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class OBDBroadcastReceiver extends BroadcastReceiver {

    /**
     * Log tag taken from the class name at class load.
     */
    private static String TAG = OBDBroadcastReceiver.class.getSimpleName();

    /**
     * All the send methods use this action, and onReceive decodes only this action; the other
     * registered action reaches onReceive but takes a branch that does nothing.
     */
    public static final String SendOBDDataAction = "tw.com.baoruh.obd.action.broadcast";
    public static final String SendAsusF2DataAction = "com.teltario.f2.obd.action.broadcast";

    // event
    public static final String EventSpeed = "Speed";
    public static final String EventRpm = "Rpm";
    public static final String EventCoolantTemp = "CoolantTemp";
    public static final String EventAbsoluteThrottle = "AbsoluteThrottle";
    public static final String EventAbsolutePressure = "AbsolutePressure";
    public static final String EventErrorCodes = "ErrorCodes";
    public static final String EventBatteryVoltage = "BatteryVoltage";
    /**
     * EventAll marks a snapshot Intent; its values are stored under the four single-reading keys,
     * not under a key of its own.
     */
    public static final String EventAll = "EventAll";

    /**
     * Broadcasts one speed reading as a float extra; delivery is asynchronous, so this returns
     * before any receiver's getSpeed runs.
     */
    public static void sendOBDSpeed(Context context, float value) {
        Intent intent = new Intent();
        intent.setAction(SendOBDDataAction);
        intent.putExtra("event", EventSpeed);
        intent.putExtra(EventSpeed, value);
        context.sendBroadcast(intent);
    }

    public static void sendOBDEngineRPM(Context context, float value) {
        Intent intent = new Intent();
        intent.setAction(SendOBDDataAction);
        intent.putExtra("event", EventRpm);
        intent.putExtra(EventRpm, value);
        context.sendBroadcast(intent);
    }

    public static void sendOBDCoolantTemp(Context context, float value) {
        Intent intent = new Intent();
        intent.setAction(SendOBDDataAction);
        intent.putExtra("event", EventCoolantTemp);
        intent.putExtra(EventCoolantTemp, value);
        context.sendBroadcast(intent);
    }

    public static void sendOBDAbsoluteThrottle(Context context, float value) {
        Intent intent = new Intent();
        intent.setAction(SendOBDDataAction);
        intent.putExtra("event", EventAbsoluteThrottle);
        intent.putExtra(EventAbsoluteThrottle, value);
        context.sendBroadcast(intent);
    }

    /**
     * Pressure travels as an int extra and onReceive reads it with getInt. A float put under this
     * key would make Bundle.getInt fall back to 0.
     */
    public static void sendOBDAbsolutePressure(Context context, int value) {
        Intent intent = new Intent();
        intent.setAction(SendOBDDataAction);
        intent.putExtra("event", EventAbsolutePressure);
        intent.putExtra(EventAbsolutePressure, value);
        context.sendBroadcast(intent);
    }

    /**
     * The array is stored as a string-array extra, so a null array arrives at getErrorCodes as
     * null.
     */
    public static void sendOBDErrorCodes(Context context, String[] value) {
        Intent intent = new Intent();
        intent.setAction(SendOBDDataAction);
        intent.putExtra("event", EventErrorCodes);
        intent.putExtra(EventErrorCodes, value);
        context.sendBroadcast(intent);
    }

    public static void sendOBDBatteryVoltage(Context context, float value) {
        Intent intent = new Intent();
        intent.setAction(SendOBDDataAction);
        intent.putExtra("event", EventBatteryVoltage);
        intent.putExtra(EventBatteryVoltage, value);
        context.sendBroadcast(intent);
    }

    /**
     * Snapshot of four readings in one Intent; throttle, pressure and error codes are not part of
     * it.
     */
    public static void sendOBDAllData(Context context, float speed, float rpm, float coolantTemp, float batteryVoltage) {
        Intent intent = new Intent();
        intent.setAction(SendOBDDataAction);
        intent.putExtra("event", EventAll);
        intent.putExtra(EventSpeed, speed);
        intent.putExtra(EventRpm, rpm);
        intent.putExtra(EventCoolantTemp, coolantTemp);
        intent.putExtra(EventBatteryVoltage, batteryVoltage);
        context.sendBroadcast(intent);
    }


    // data
    private Context mContext = null;
    /**
     * Target for decoded readings; when it is null, OBD broadcasts are still received but dropped.
     */
    private OBDDataReceiverInterface mODBDataCallback = null;
    private Asus2DinDataDReceiverInterface mAsusDataCallback = null;

    /**
     * Registers immediately, so readings can arrive as soon as this returns. A registration
     * failure is only logged, leaving an object that never receives anything.
     */
    public OBDBroadcastReceiver(Context context, OBDDataReceiverInterface callback,  Asus2DinDataDReceiverInterface asusCallback) {
        mContext = context;
        mODBDataCallback = callback;
        mAsusDataCallback = asusCallback;
        try {
            register();
        } catch (Exception e) {
            Log.e(TAG, "Exception" + e);
        }
    }

    public interface OBDDataReceiverInterface {
        void getSpeed(float value);
        void getEngineRPM(float value);
        void getCoolantTemp(float value);
        void getAbsoluteThrottle(float value);
        void getAbsolutePressure(int value);
        void getErrorCodes(String[] value);
        void getBatteryVoltage(float value);
        void getAllData(float speed, float rpm, float coolantTemp, float batteryVoltage);
    }

    public interface Asus2DinDataDReceiverInterface {
    }

    /**
     * Call once when finished. A second call makes unregisterReceiver throw
     * IllegalArgumentException, which is caught and logged here.
     */
    public void Close() {
        try {
            unregister();
        } catch (Exception e) {
            Log.e(TAG, "Exception" + e);
        }
    }

    /**
     * The constructor already calls this, so a direct call is only needed after unregister.
     */
    public void register() {
        Log.e(TAG, "+register");

        IntentFilter filter = new IntentFilter();
        filter.addAction(SendOBDDataAction);
        filter.addAction(SendAsusF2DataAction);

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
        // Dispatch is first on the action, then on the "event" string; an event name not listed
        // below is ignored.
        String action = intent.getAction();
        if (SendOBDDataAction.equals(action)) {
            if (mODBDataCallback != null) {
                // Each reading is read back with the same typed getter used to put it; a missing
                // key gives 0, or null for the error-code array.
                String event = intent.getExtras().getString("event");
                if (EventSpeed.equals(event)) {
                    float value = intent.getExtras().getFloat(EventSpeed);
                    mODBDataCallback.getSpeed(value);
                } else if (EventRpm.equals(event)) {
                    float value = intent.getExtras().getFloat(EventRpm);
                    mODBDataCallback.getEngineRPM(value);
                } else if (EventCoolantTemp.equals(event)) {
                    float value = intent.getExtras().getFloat(EventCoolantTemp);
                    mODBDataCallback.getCoolantTemp(value);
                } else if (EventAbsoluteThrottle.equals(event)) {
                    float value = intent.getExtras().getFloat(EventAbsoluteThrottle);
                    mODBDataCallback.getAbsoluteThrottle(value);
                } else if (EventAbsolutePressure.equals(event)) {
                    int value = intent.getExtras().getInt(EventAbsolutePressure);
                    mODBDataCallback.getAbsolutePressure(value);
                } else if (EventErrorCodes.equals(event)) {
                    String[] value = intent.getExtras().getStringArray(EventErrorCodes);
                    mODBDataCallback.getErrorCodes(value);
                } else if (EventBatteryVoltage.equals(event)) {
                    float value = intent.getExtras().getFloat(EventBatteryVoltage);
                    mODBDataCallback.getBatteryVoltage(value);
                } else if (EventAll.equals(event)) {
                    // A snapshot delivers all four values in one getAllData call instead of four
                    // separate callbacks.
                    float speed = intent.getExtras().getFloat(EventSpeed);
                    float rpm = intent.getExtras().getFloat(EventRpm);
                    float coolantTemp = intent.getExtras().getFloat(EventCoolantTemp);
                    float batteryVoltage = intent.getExtras().getFloat(EventBatteryVoltage);
                    mODBDataCallback.getAllData(speed, rpm, coolantTemp, batteryVoltage);
                }
            }
        } else if (SendAsusF2DataAction.equals(action)) {
            // Asus F2 data is not handled
        }
    }

}
