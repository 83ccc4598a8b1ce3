// The hidden platform interface of the A2DP service; UsbService gets it by reflection
// (android.bluetooth.IBluetoothA2dp's Stub.asInterface) and calls connect on it.
package com.teltario.aoausbconnect;

import android.bluetooth.BluetoothDevice;

interface IBluetoothA2dp {
    boolean connect(in BluetoothDevice device);
}
