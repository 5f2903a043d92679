// Replacement for the Sunmi printer library (not served by Maven Central): the printer service's
// interface. The service runs in this process (see stubs/host), so the binder is its own
// implementation.
package com.sunmi.peripheral.printer

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface SunmiPrinterService : IInterface {
    abstract class Stub : Binder(), SunmiPrinterService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService"

            @JvmStatic
            fun asInterface(binder: IBinder?): SunmiPrinterService? =
                binder?.queryLocalInterface(DESCRIPTOR) as? SunmiPrinterService
        }
    }
}
