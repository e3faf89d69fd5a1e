/*
 * Synchronous publisher: accept calls subscribers in order on the caller's thread. The
 * copy-on-write list makes a subscriber added mid-delivery miss only that value.
 */
package ir.dorravo.utils.common.rx

import java.util.concurrent.CopyOnWriteArrayList

/** Hands each value it accepts to every subscriber. */
class Relay<T> {
    private val observers = CopyOnWriteArrayList<(T) -> Unit>()

    fun subscribe(observer: (T) -> Unit) {
        observers.add(observer)
    }

    fun accept(value: T) = observers.forEach { it(value) }
}
