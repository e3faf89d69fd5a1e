/*
 * Builds the core's object graph once, in field order: context helpers, then the session chain,
 * then the user-id provider with its own scheduler, network courier, lifecycle, config and
 * storage. Each getter returns the same instance every time, so stamps, the provider and callers
 * share state such as the one UserConfiguration. sessionProvider is public because the start
 * provider registers it for activity lifecycle callbacks.
 */
package ir.dorravo.di

import android.content.Context
import ir.dorravo.UserConfiguration
import ir.dorravo.UserIdProvider
import ir.dorravo.internal.CoreLifecycle
import ir.dorravo.internal.EngineRegistry
import ir.dorravo.internal.MetrixConfig
import ir.dorravo.internal.MetrixStorage
import ir.dorravo.internal.task.TaskScheduler
import ir.dorravo.network.NetworkCourier
import ir.dorravo.session.Session
import ir.dorravo.session.SessionIdProvider
import ir.dorravo.session.SessionProvider
import ir.dorravo.utils.ApplicationInfoHelper
import ir.dorravo.utils.DeviceInfoHelper
import ir.dorravo.utils.GeoUtils
import ir.dorravo.utils.common.CommonDeviceInfoHelper
import ir.dorravo.utils.common.DeviceIdHelper

/** The core's classes, created once by the start; the analytics server is at [serverUrl]. */
internal class CoreComponent(context: Context, serverUrl: String) {
    private val geoUtils = GeoUtils(context)
    private val applicationInfoHelper = ApplicationInfoHelper(context)
    private val engineRegistry = EngineRegistry()
    private val commonDeviceInfoHelper = CommonDeviceInfoHelper(context)
    /**
     * Takes the common helper built just above, so these two fields must stay in this order.
     */
    private val deviceInfoHelper = DeviceInfoHelper(context, commonDeviceInfoHelper)
    private val deviceIdHelper = DeviceIdHelper(context)
    /**
     * The same instance reaches the user-id provider and userConfiguration(), so setting
     * canCollectDeviceIds through the getter also changes what the provider sees.
     */
    private val userConfiguration = UserConfiguration()
    /**
     * The session number persists in its own "dorravo_session" preferences, apart from config and
     * storage.
     */
    private val sessionIdProvider = SessionIdProvider(context.getSharedPreferences("dorravo_session", Context.MODE_PRIVATE))
    val sessionProvider = SessionProvider(sessionIdProvider)
    /**
     * Session and sessionProvider share one SessionIdProvider, so an id made through one is seen
     * by the other.
     */
    private val session = Session(sessionProvider, sessionIdProvider)
    /**
     * The scheduler, courier, lifecycle, config and storage made here are reachable only through
     * the user-id provider.
     */
    private val userIdProvider = UserIdProvider(
        deviceIdHelper,
        deviceInfoHelper,
        TaskScheduler(),
        NetworkCourier(serverUrl),
        userConfiguration,
        CoreLifecycle(),
        MetrixConfig(context),
        MetrixStorage(context),
    )

    fun geoUtils() = geoUtils
    fun applicationInfoHelper() = applicationInfoHelper
    fun engineRegistry() = engineRegistry
    fun deviceInfoHelper() = deviceInfoHelper
    fun commonDeviceInfoHelper() = commonDeviceInfoHelper
    fun deviceIdHelper() = deviceIdHelper
    fun userConfiguration() = userConfiguration
    fun session() = session
    fun userIdProvider() = userIdProvider
}
