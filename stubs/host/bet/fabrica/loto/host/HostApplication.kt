// The Android host's part of a run under Robolectric (robolectric.properties names this class):
// the device this app runs on here has none of the printer services that AuthViewModel probes
// for, so binding them fails as it does on a phone without them.
package bet.fabrica.loto.host

import android.app.Application
import android.content.ComponentName
import org.robolectric.Shadows.shadowOf

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val host = shadowOf(this)
        host.declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService")
        host.declareComponentUnbindable(ComponentName("com.xcheng.printerservice", "com.xcheng.printerservice.PrinterService"))
    }
}
