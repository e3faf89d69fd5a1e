/*
 * Holds the one switch that decides whether device identifiers are read; it starts off, and being
 * volatile, a change on one thread is seen by collection on another.
 */
package ir.dorravo

/** What the host app allows the core to collect. */
internal class UserConfiguration {
    @Volatile
    var canCollectDeviceIds = false

    /** The device-id gate: the wrapped value only when collecting device ids is allowed. */
    fun deviceIdIfAllowed(source: () -> Any?): Any? = if (canCollectDeviceIds) source() else null
}
