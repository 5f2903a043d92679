// The Android host's part of a run under Robolectric (robolectric.properties names this class):
// the device this app runs on. Which printer it has comes from the system property loto.printer
// ("sunmi", "positivo", else none: the app then prints over Bluetooth, "esc/pos"); a test picks
// one with @Config(application = SunmiHost::class) or PositivoHost. See Printers.
package bet.fabrica.loto.host

import android.app.Application

open class HostApplication(
    private val printer: String = System.getProperty("loto.printer") ?: "esc/pos"
) : Application() {
    override fun onCreate() {
        super.onCreate()
        Printers.install(this, printer)
    }
}

/** A device with the Sunmi printer service. */
class SunmiHost : HostApplication("sunmi")

/** A device with the Positivo (xcheng) printer service. */
class PositivoHost : HostApplication("positivo")
