/*
 * Builds the one-time "app" stamp, a map of application details read from the core component's
 * application info helper and engine registry.
 */
package ir.dorravo.messaging.stamps

import ir.dorravo.di.CoreComponent
import ir.dorravo.internal.MetrixException
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.messaging.stamp.MapStamp

internal object AppInfoStamp : MapStamp.OneTime() {
    override val name = "app"

    override fun collectStampData(): Map<String, Any?> {
        // Collection fails with MetrixException when no CoreComponent is registered, so this stamp
        // can only be gathered after that component is available.
        val coreComponent = MetrixInternals.getComponent(CoreComponent::class.java) ?: throw MetrixException("Error " +
                "trying to retrieve core component in stamp data provider")
        val appInfo = coreComponent.applicationInfoHelper()
        val appDetail = appInfo.getApplicationDetails()
        // Keys taken from getApplicationDetails use safe calls, so if the details are null those
        // keys map to null while versionCode, sdkVersion and engineName still carry values.
        return mapOf(
            "versionCode" to appInfo.getApplicationVersionCode(),
            "versionName" to appDetail?.appVersion,
            "packageName" to appDetail?.packageName,
            "sdkVersion" to "2.9.0",
            "fit" to appDetail?.installationTime,
            "lut" to appDetail?.lastUpdateTime,
            "engineName" to coreComponent.engineRegistry().getEngineFlavor(),
            "installer" to appDetail?.installer
        )
    }
}
