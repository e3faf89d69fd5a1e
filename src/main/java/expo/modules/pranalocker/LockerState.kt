package expo.modules.pranalocker

/**
 * Service code synchronizes on this one object for emergency grants and elapsed-time updates.
 */
object LockerState {
  /** Guards read-modify-write updates of the shared locker preferences. */
  val lock = Any()
}
