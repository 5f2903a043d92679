// Replacement for the Sunmi printer library (not served by Maven Central): the callback that
// InnerPrinterManager hands the bound printer service to.
package com.sunmi.peripheral.printer

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)
    abstract fun onDisconnected()

    internal val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val printer = SunmiPrinterService.Stub.asInterface(service)
            if (printer != null) onConnected(printer) else onDisconnected()
        }

        override fun onServiceDisconnected(name: ComponentName?) = onDisconnected()
    }
}
