/*
 * Declares an empty final class, with no fields or methods.
 */
package bet.fabrica.loto;

public final class PrinterJava$$ExternalSyntheticBackport0 {}
