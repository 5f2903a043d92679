// Replacement for the Sunmi printer library (not served by Maven Central): the keys and values of
// SunmiPrinterService.setPrinterStyle.
package com.sunmi.peripheral.printer

object WoyouConsts {
    const val ENABLE = 1
    const val DISABLE = 2
    const val ENABLE_BOLD = 1002
}
