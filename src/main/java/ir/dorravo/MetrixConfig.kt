/*
 * Adds typed read-only properties to MetrixConfig, each passing one key and a default to the
 * matching getter. The defaults are, in declaration order, true, 10, 5 seconds, 1 day, 20 seconds
 * and 1000.
 */
package ir.dorravo

import ir.dorravo.internal.MetrixConfig
import ir.dorravo.utils.common.Time
import ir.dorravo.utils.common.days
import ir.dorravo.utils.common.seconds

internal val MetrixConfig.sdkEnabled: Boolean
    get() = getBoolean("sdkEnabled", true)

internal val MetrixConfig.messageCountToTriggerRequest: Int
    get() = getInteger("messageCountToTriggerRequest", 10)

internal val MetrixConfig.newMessageDebounceTimeToTriggerRequest: Time
    get() = getTime("newMessageDebounceTimeToTriggerRequest", seconds(5))

internal val MetrixConfig.configUpdateInterval: Time
    get() = getTime("configUpdateInterval", days(1))

internal val MetrixConfig.userIdCaptureInitialDelay: Time
    get() = getTime("userIdCaptureInitialDelay", seconds(20))

internal val MetrixConfig.maxPendingMessagesPerType: Int
    get() = getInteger("maxPendingMessagesPerType", 1000)
