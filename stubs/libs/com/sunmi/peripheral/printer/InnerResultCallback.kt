// Replacement for the Sunmi printer library (not served by Maven Central): the type of the
// callback a print call may take. The app passes none, so it has no members here.
package com.sunmi.peripheral.printer

abstract class InnerResultCallback
