// Replacement for the Sunmi printer library (not served by Maven Central): the printer service's
// interface, with the calls the app makes. The service runs in this process (see stubs/host), so
// the binder is its own implementation.
package com.sunmi.peripheral.printer

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface SunmiPrinterService : IInterface {
    fun printText(text: String, callback: InnerResultCallback?)
    fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?)
    fun lineWrap(lines: Int, callback: InnerResultCallback?)
    fun setAlignment(alignment: Int, callback: InnerResultCallback?)
    fun setFontSize(size: Float, callback: InnerResultCallback?)
    /** key 1 is bold; value 1 switches it on, 0 off (what the app passes). */
    fun setPrinterStyle(key: Int, value: Int)
    /** Starts queueing what follows (dropping what was queued when clean is true). */
    fun enterPrinterBuffer(clean: Boolean)
    /** Prints what was queued since enterPrinterBuffer. */
    fun commitPrinterBuffer()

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
