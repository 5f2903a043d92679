/*
 * Declares CashierScreenActivity as a class with no members or supertype.
 */
package bet.fabrica.loto

class CashierScreenActivity
