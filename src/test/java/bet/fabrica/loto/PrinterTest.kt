/*
 * Covers the printer settings screen from a start with no printer chosen: a Bluetooth printer
 * found among the paired devices, the Sunmi and Positivo hosts' printer services, and the refusals
 * of a test print. Each test grants the Bluetooth scan and connect permissions before opening the
 * screen and reads what reached the printer through printed(). The Bluetooth test also waits for
 * PrinterPreferences to hold the chosen address, then relaunches the activity to see the choice
 * come back.
 */
package bet.fabrica.loto

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import bet.fabrica.loto.host.PositivoHost
import bet.fabrica.loto.host.Printers
import bet.fabrica.loto.host.SunmiHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

class PrinterTest : AppTest(printerChosen = false) {
    private fun openPrinterSettings() {
        // Granted on Robolectric's shadow application before the click, so the screen opens with
        // both permissions already held.
        shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        click("IMPRESSORA")
    }

    private fun testPrint(mode: String) {
        openPrinterSettings()
        // The app looks for the Positivo service when the Sunmi one has not answered in a second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitFor("MODO: $mode")
        click("IMPRESSÃO TESTE")
        compose.waitUntil(10_000) { printed().contains("IMPRESSORA CONECTADA") }
    }

    @Test
    fun theChosenBluetoothPrinterPrintsTheTestPageAndStaysChosenAfterARestart() {
        openPrinterSettings()
        waitFor("NÃO CONECTADO")
        // the Bluetooth switch: from SDK 33 the app opens the system's Bluetooth settings
        compose.onNode(isToggleable()).performClick()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(context as Application).nextStartedActivity.action)
        // a paired device whose name is not known is listed too
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // newInstance gives a device with only an address and no name; it is added to the bonded
        // set, not put in place of it, and the list must show it by its address.
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:DD"))
        click("ACHAR IMPRESSORA")
        waitFor("00:11:22:AA:BB:DD")
        click(Printers.BLUETOOTH_NAME)
        waitFor("DISPOSITIVO: ${Printers.BLUETOOTH_NAME}")
        click("IMPRESSÃO TESTE")
        // The whole printed text is compared, not a part of it, so any change to the test page's
        // layout fails this line.
        assertEquals("\n================================\nIMPRESSORA CONECTADA\n================================\n\n", printed())

        // savePrinter writes the DataStore in the background: the restart reads what it wrote
        compose.waitUntil(10_000) { runBlocking { PrinterPreferences(context).loadPrinterAddress() } == Printers.BLUETOOTH_ADDRESS }
        // Closing the scenario and launching a new MainActivity makes the choice come back from
        // storage, which is why the wait above must first see the saved address.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            openPrinterSettings()
            waitFor("DISPOSITIVO: ${Printers.BLUETOOTH_NAME}")
        }
    }

    /**
     * Runs with SunmiHost as the application; the screen must read MODO: ECHO and the test page
     * must reach the printer.
     */
    @Test
    @Config(application = SunmiHost::class)
    fun aSunmiDevicePrintsTheTestPageOnItsPrinterService() = testPrint("ECHO")

    /**
     * Runs with PositivoHost; the one-second idle in testPrint lets the app move past the Sunmi
     * service, and the screen must read MODO: DELTA.
     */
    @Test
    @Config(application = PositivoHost::class)
    fun aPositivoDevicePrintsTheTestPageOnItsPrinterService() = testPrint("DELTA")

    @Test
    fun theTestPrintIsRefusedWithNoPrinterChosenAndWhilePrinting() {
        openPrinterSettings()
        click("IMPRESSÃO TESTE")
        // With no printer chosen, the click ends in this toast.
        assertEquals("IMPRESSORA NÃO DEFINIDA", ShadowToast.getTextOfLatestToast())

        click("ACHAR IMPRESSORA")
        click(Printers.BLUETOOTH_NAME)
        // Marks a print as running straight on the view model, so the second refusal is checked
        // without a real print in progress.
        ViewModelProvider(compose.activity)[AuthViewModel::class.java].setPrinterWork(true)
        click("IMPRESSÃO TESTE")
        assertEquals("IMPRESSÃO EM ANDAMENTO, AGUARDE", ShadowToast.getTextOfLatestToast())
        // Neither refused click may reach the printer: the test page would have put IMPRESSORA on
        // the paper.
        assertFalse(printed().contains("IMPRESSORA"))
    }
}
