// Replacement for the Positivo terminals' printer service interface (com.xcheng.printerservice,
// served by no registry), with the calls the app makes. The service runs in this process (see
// stubs/host), so the binder is its own implementation. A text's attributes are a map with
// "size" (text height in px), "align" ("left", "center" or "right") and "bold" (Boolean).
package com.xcheng.printerservice

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IPrinterService : IInterface {
    fun printTextWithAttributes(text: String, attributes: Map<String, Any>?, callback: IPrinterCallback?)
    /** One line of columns, each with its own attributes, in the same order. */
    fun printColumnsTextWithAttributes(texts: Array<String>, attributes: List<Map<String, Any>>, callback: IPrinterCallback?)
    fun printBitmap(bitmap: Bitmap, callback: IPrinterCallback?)
    /** Feeds the paper by that many lines. */
    fun printWrapPaper(lines: Int, callback: IPrinterCallback?)

    abstract class Stub : Binder(), IPrinterService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "com.xcheng.printerservice.IPrinterService"

            @JvmStatic
            fun asInterface(binder: IBinder?): IPrinterService? =
                binder?.queryLocalInterface(DESCRIPTOR) as? IPrinterService
        }
    }
}
