package bet.fabrica.loto

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnections

/**
 * Every paired device counts as a printer: many Bluetooth printers do not announce a printer
 * class.
 */
class MyBluetoothPrintersConnections : BluetoothConnections()
