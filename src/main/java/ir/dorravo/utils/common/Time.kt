/*
 * Pairs an amount with its TimeUnit so that durations carry their unit; seconds(5).toMillis()
 * gives 5000.
 */
package ir.dorravo.utils.common

import java.util.concurrent.TimeUnit

class Time(val value: Long, val unit: TimeUnit) {
    fun toMillis() = unit.toMillis(value)
}

fun millis(value: Long) = Time(value, TimeUnit.MILLISECONDS)

fun seconds(value: Long) = Time(value, TimeUnit.SECONDS)

fun days(value: Long) = Time(value, TimeUnit.DAYS)
