/*
 * Holds one volatile, optional flavor; null means no engine registered, and getEngineFlavor
 * returns it as set.
 */
package ir.dorravo.internal

/** The engine (a cross-platform wrapper) that the host app runs the core from, if one registered. */
internal class EngineRegistry {
    @Volatile
    var flavor: String? = null

    fun getEngineFlavor() = flavor
}
