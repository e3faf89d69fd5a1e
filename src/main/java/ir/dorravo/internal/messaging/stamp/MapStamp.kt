/*
 * The base for stamps, a name plus a map collector; OneTime marks stamps whose data is collected
 * once.
 */
package ir.dorravo.internal.messaging.stamp

/** A named piece of data attached to messages, collected as a map. */
abstract class MapStamp {
    abstract val name: String

    abstract fun collectStampData(): Map<String, Any?>

    /** A stamp whose data is collected once. */
    abstract class OneTime : MapStamp()
}
