/*
 * Starts and stops a watch data service in another package and runs a startup handshake with it.
 * start registers a UI-side receiver, starts the service and asks for its state. When the service
 * answers TU_STATE_SERVICE_START, mServiceCallback sends TS_CMD_CONNECT_WATCH. runConnect
 * separately runs a Bluetooth LE scan, stopped by a main-looper timer after SCAN_PERIOD, or
 * earlier when a device name contains DEVICE_NAME.
 */
package com.teltario.aoausbconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class SmartWatchServiceHelper {

    final public static String DEVICE_NAME = "Impulse 8100 BLE";
    // scan
    BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Scan limit in milliseconds: 10000 ms is 10 seconds.
     */
    private static final long SCAN_PERIOD = 10000;

    Context mContext;
    private SmartWatchServiceUIBroadcastReceiver mServiceReceiver;

    public SmartWatchServiceHelper(Context context) {
        mContext = context;
    }


    public void start() {
        // receiver
        mServiceReceiver = new SmartWatchServiceUIBroadcastReceiver(mContext, null, mServiceCallback);
        startSmartWatchDataService();
        // Asks the service to report that it has started; the reply arrives through
        // mServiceCallback.
        SmartWatchServiceUIBroadcastReceiver.sendServiceCmd(mContext,
                SmartWatchServiceUIBroadcastReceiver.TS_CMD_CHECK_SERVICE_START);

    }

    /**
     * Closes the receiver only if start created one, then asks the system to stop the service.
     */
    public void stop() {
        if (mServiceReceiver != null) {
            mServiceReceiver.Close();
        }
        stopSmartWatchDataService();
    }


    /**
     * Second step of the handshake: only a service-start state triggers the connect command, and
     * any other state is ignored.
     */
    SmartWatchServiceUIBroadcastReceiver.SmartWatchDataUICallback mServiceCallback = new SmartWatchServiceUIBroadcastReceiver.SmartWatchDataUICallback() {

        @Override
        public void getServiceState(int state) {
            if (state == SmartWatchServiceUIBroadcastReceiver.TU_STATE_SERVICE_START) {
                SmartWatchServiceUIBroadcastReceiver.sendServiceCmd(mContext, SmartWatchServiceUIBroadcastReceiver.TS_CMD_CONNECT_WATCH);
            }
        }
    };

    public void startSmartWatchDataService() {
        try {
            Intent intent = new Intent();
            // The Intent names a package because Android rejects implicit service Intents.
            // Failures, such as the package not being installed, are caught and printed.
            intent.setAction("com.teltario.smartwatchcontroller.BluetoothLeService.START_SERVICE");
            intent.setPackage("com.teltario.smartwatchcontroller");
            mContext.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopSmartWatchDataService() {
        try {
            Intent intent = new Intent();
            intent.setAction("com.teltario.smartwatchcontroller.BluetoothLeService.START_SERVICE");
            intent.setPackage("com.teltario.smartwatchcontroller");
            mContext.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void runConnect() {
        // Scans only when an adapter exists and Bluetooth is on; otherwise it returns without
        // starting a scan or reporting anything.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                scanLeDevice(true);
            }
        }
    }



    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            if (name != null) {
                // This is a substring match, so any advertised name containing DEVICE_NAME ends
                // the scan.
                if (name.contains(DEVICE_NAME)) {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                }
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };


    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        }
    }
}
