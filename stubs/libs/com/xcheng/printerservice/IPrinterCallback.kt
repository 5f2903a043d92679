// Replacement for the Positivo terminals' printer service interface (com.xcheng.printerservice,
// served by no registry): the callback through which the service reports on a print.
package com.xcheng.printerservice

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IPrinterCallback : IInterface {
    fun onComplete()
    fun onException(code: Int, msg: String)
    fun onLength(cur: Long, total: Long)
    fun onRealLength(cur: Double, total: Double)

    abstract class Stub : Binder(), IPrinterCallback {
        override fun asBinder(): IBinder = this
    }
}
