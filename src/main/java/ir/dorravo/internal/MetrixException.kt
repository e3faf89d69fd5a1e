/*
 * Unchecked exception the stamps throw when no core component is registered.
 */
package ir.dorravo.internal

class MetrixException(message: String) : RuntimeException(message)
