// Replacement for DantSu's ESC/POS printer library (served by no registry this build reaches):
// the charset the text is encoded in, and the printer's number for that code page (ESC t n).
package com.dantsu.escposprinter

class EscPosCharsetEncoding(val name: String, val command: Int)
