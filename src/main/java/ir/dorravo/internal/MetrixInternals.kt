/*
 * A process-wide registry keyed by Class; registering a type again replaces the earlier object,
 * and getComponent returns null for a type never registered.
 */
package ir.dorravo.internal

import java.util.concurrent.ConcurrentHashMap

/** Holds the components that the start registers, by their type. */
object MetrixInternals {
    private val components = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> registerComponent(type: Class<T>, component: T) {
        components[type] = component
    }

    fun <T> getComponent(type: Class<T>): T? = type.cast(components[type])
}
