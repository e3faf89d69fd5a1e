/*
 * Keeps four persisted id strings and a persisted attribute map, and coordinates their capture
 * through a scheduled task and lifecycle notifications. checkUserIdStatus() first gives sdkUserId
 * a value if it is empty. It then either schedules UserIdCaptureTask after the configured delay
 * or, when userId and automationUserId are both stored, reports both as captured right away.
 * captureUserId() builds an IdentificationModel from the stored ids, device identifiers and
 * attributes and sends it; UserIdCaptureCallback stores the returned ids, notifies the lifecycle
 * and marks the task successful. updateCustomUserId() clears the automation id and runs the check
 * again.
 */
package ir.dorravo

import ir.dorravo.internal.CoreLifecycle
import ir.dorravo.internal.MetrixConfig
import ir.dorravo.internal.MetrixStorage
import ir.dorravo.internal.PersistedMap
import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.task.TaskResult
import ir.dorravo.internal.task.TaskScheduler
import ir.dorravo.network.NetworkCourier
import ir.dorravo.network.UserIdResponse
import ir.dorravo.tasks.UserIdCaptureTask
import ir.dorravo.utils.DeviceInfoHelper
import ir.dorravo.utils.common.DeviceIdHelper
import ir.dorravo.utils.common.callBy
import java.util.UUID

/**
 * Provides and captures user ids
 */
internal class UserIdProvider(
    private val deviceIdHelper: DeviceIdHelper,
    private val deviceInfoHelper: DeviceInfoHelper,
    private val taskScheduler: TaskScheduler,
    private val networkCourier: NetworkCourier,
    private val userConfiguration: UserConfiguration,
    private val coreLifecycle: CoreLifecycle,
    private val metrixConfig: MetrixConfig,
    metrixStorage: MetrixStorage,
) {

    /**
     * Each id is a string delegated to storage under its own key, and the code treats an empty
     * string as unset; the setters are private, so only this class writes them.
     */
    private val sdkUserIdStorage = metrixStorage.storedString(
        SDK_USER_ID_KEY,
        "",
    )
    /**
     * Generated locally in checkUserIdStatus() rather than taken from the server response.
     */
    var sdkUserId by sdkUserIdStorage
        private set

    private val customUserIdStorage = metrixStorage.storedString(
        CUSTOM_USER_ID_KEY,
        ""
    )

    var customUserId by customUserIdStorage
        private set

    private val automationUserIdStorage = metrixStorage.storedString(
        AUTOMATION_USER_ID_KEY,
        ""
    )
    var automationUserId: String by automationUserIdStorage
        private set

    /**
     * Written only from the server response in UserIdCaptureCallback.
     */
    private val userIdStorage = metrixStorage.storedString(USER_ID_KEY, "")

    var userId: String by userIdStorage
        private set

    /**
     * Persisted map that registerUserAttributes() adds to; the whole map goes into every
     * identification model.
     */
    private val customAttributes: PersistedMap<Any> =
        metrixStorage.createStoredMap(CUSTOM_USER_ATTRIBUTES_KEY, Any::class.java)


    /**
     * Sends the user ids, the device ids (when the user configuration allows collecting them)
     * and the custom attributes to identify the user on Metrix.
     */
    internal fun captureUserId(result: TaskResult) {
        // Manufacturer, Android id and model are null unless canCollectDeviceIds is set, while the
        // advertising id, OAID and attribution id are passed as the helpers return them.
        val identificationModel = IdentificationModel(
            userId,
            automationUserId,
            customUserId,
            sdkUserId,
            deviceIdHelper.getGoogleAdvertisingInfo()?.getAdvertisingId(),
            deviceIdHelper.getOaidInfo().oaid,
            deviceIdHelper.facebookAttributionId,
            if (userConfiguration.canCollectDeviceIds) deviceInfoHelper.manufacturer else null,
            if (userConfiguration.canCollectDeviceIds) deviceIdHelper.androidId else null,
            if (userConfiguration.canCollectDeviceIds) deviceInfoHelper.model else null,
            customAttributes
        )
        // On success, UserIdCaptureCallback stores the ids and completes result; errors are
        // converted by UserIdCaptureErrorCallback, which receives the same result.
        networkCourier.identify(identificationModel).callBy(
            UserIdCaptureCallback(this, result),
            errorConverter = UserIdCaptureErrorCallback(result)
        )
    }


    /**
     * It checks the userId status, and if it wasn't available, schedules a task to trigger the identification
     * on [UserIdProvider]. Automation user-Id is also managed here.
     */
    internal fun checkUserIdStatus() {
        // sdkUserId is set once and then kept: it takes the advertising id when one is present and
        // is not the all-zero UUID, and otherwise a random UUID.
        if (sdkUserId.isEmpty()) {
            sdkUserId = deviceIdHelper.getGoogleAdvertisingInfo()?.getAdvertisingId()
                ?.takeUnless { it == "00000000-0000-0000-0000-000000000000" }
                ?: UUID.randomUUID().toString()
        }
        // Capture is scheduled if either server id is missing; otherwise both are reported as
        // captured without a network call.
        if (userId.isEmpty() || automationUserId.isEmpty()) {
            // trigger userId and automation id capture
            taskScheduler.scheduleTask(UserIdCaptureTask, initialDelay = metrixConfig.userIdCaptureInitialDelay)
        } else {
            coreLifecycle.userIdCaptured()
            coreLifecycle.automationUserIdCaptured(
                if (automationUserId.isEmpty()) AutomationUserIdState.EMPTY else AutomationUserIdState.VALUED
            )
        }
    }

    fun registerUserAttributes(attributes: Map<String, Any?>) {
        // Does not trigger an identify call by itself; the attributes are sent with the next
        // captureUserId().
        customAttributes.putAll(attributes)
    }

    // It waits for userId capturing, and afterwards, notifies the given listener
    fun setUserIdListener(listener: UserIdListener) {
        coreLifecycle.waitForUserIdCapture(UserIdListenerWaiter(listener, this))
    }

    fun updateCustomUserId(newCustomUserId: String? = null) {
        // Acts only on a real change, with null and empty treated as the same: "a" to "a" and ""
        // to null are skipped, while "a" to null stores "".
        if (!(customUserId.isEmpty() && newCustomUserId.isNullOrEmpty()) && customUserId != newCustomUserId) {
            Mlog.debug("Event", "Updating customUserId", "New id" to newCustomUserId)
            customUserId = newCustomUserId ?: ""
            // Clearing the automation id makes checkUserIdStatus() schedule a new capture, so the
            // server is asked again with the new custom id; listeners are told it is EMPTY in the
            // meantime.
            automationUserId = ""
            coreLifecycle.automationUserIdCaptured(AutomationUserIdState.EMPTY)
            checkUserIdStatus()
        }
    }

    /** Stores the ids that the server gave and tells the lifecycle. */
    internal class UserIdCaptureCallback(
        private val provider: UserIdProvider,
        private val result: TaskResult,
    ) : (UserIdResponse) -> Unit {
        override fun invoke(response: UserIdResponse) {
            // The ids are stored before the lifecycle is notified, so code woken by
            // userIdCaptured() reads the new values.
            provider.userId = response.userId
            provider.automationUserId = response.automationUserId
            provider.coreLifecycle.userIdCaptured()
            provider.coreLifecycle.automationUserIdCaptured(
                if (response.automationUserId.isEmpty()) AutomationUserIdState.EMPTY else AutomationUserIdState.VALUED
            )
            result.success()
        }
    }

    /**
     * These are the storage keys, so renaming one would leave earlier stored values unread.
     */
    companion object {
        private const val SDK_USER_ID_KEY = "metrix_sdk_user_id"
        private const val CUSTOM_USER_ID_KEY = "metrix_custom_user_id"
        private const val AUTOMATION_USER_ID_KEY = "metrix_automation_user_id"
        private const val USER_ID_KEY = "metrix_user_id"
        private const val CUSTOM_USER_ATTRIBUTES_KEY = "custom_user_attributes"
    }
}
