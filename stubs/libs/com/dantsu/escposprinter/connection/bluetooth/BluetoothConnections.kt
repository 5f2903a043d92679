// Replacement for DantSu's ESC/POS printer library (served by no registry this build reaches):
// a connection for each device paired with this one.
package com.dantsu.escposprinter.connection.bluetooth

import android.bluetooth.BluetoothAdapter

open class BluetoothConnections {
    open fun getList(): Array<BluetoothConnection> {
        val devices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices ?: emptySet()
        return devices.map { BluetoothConnection(it) }.toTypedArray()
    }
}
