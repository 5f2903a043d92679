// Replacement for DantSu's ESC/POS printer library (served by no registry this build reaches):
// the exceptions its printer calls declare.
package com.dantsu.escposprinter.exceptions

class EscPosParserException(message: String) : Exception(message)
