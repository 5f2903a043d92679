// Replacement for the Sunmi printer library (not served by Maven Central): binds the printer
// service that Sunmi terminals run in the package woyou.aidlservice.jiuiv5.
package com.sunmi.peripheral.printer

import android.content.Context
import android.content.Intent

class InnerPrinterManager private constructor() {
    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        val intent = Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE)
        return context.applicationContext.bindService(intent, callback.connection, Context.BIND_AUTO_CREATE)
    }

    fun unBindService(context: Context, callback: InnerPrinterCallback) {
        context.applicationContext.unbindService(callback.connection)
    }

    companion object {
        const val SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"
        const val SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"
        private val instance = InnerPrinterManager()

        @JvmStatic
        fun getInstance(): InnerPrinterManager = instance
    }
}
