/*
 * Three function objects, each wrapping one identifier read and passed to
 * UserConfiguration.deviceIdIfAllowed; the helper is read only when the object is invoked, so with
 * collection off it is never touched.
 */
package ir.dorravo.messaging.stamps

import ir.dorravo.utils.DeviceInfoHelper
import ir.dorravo.utils.common.DeviceIdHelper

/** The imei, read only through the device-id gate. */
internal class ImeiSource(private val helper: DeviceInfoHelper) : () -> String? {
    override fun invoke() = helper.imei
}

/** The android id, read only through the device-id gate. */
internal class AndroidIdSource(private val helper: DeviceIdHelper) : () -> String? {
    override fun invoke() = helper.androidId
}

/** The MAC address, read only through the device-id gate. */
internal class MacAddressSource(private val helper: DeviceInfoHelper) : () -> String? {
    override fun invoke() = helper.macAddress
}
