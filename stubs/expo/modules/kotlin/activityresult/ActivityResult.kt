// Stand-in for Expo's activity-result API (expo-modules-core): a launch starts the contract's
// intent for a result from the current activity, and the result the host hands back through
// AppContext.onActivityResult is parsed and given to the launch's callback.
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import expo.modules.kotlin.AppContext
import java.io.Serializable

interface AppContextActivityResultContract<I : Serializable, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

class AppContextActivityResultLauncher<I : Serializable, O>(
  private val appContext: AppContext,
  private val contract: AppContextActivityResultContract<I, O>,
) {
  fun launch(input: I, callback: (O) -> Unit) {
    val activity = appContext.currentActivity ?: throw IllegalStateException("No current activity")
    val requestCode = (appContext.pendingResults.keys.maxOrNull() ?: 0) + 1
    appContext.pendingResults[requestCode] = { resultCode, data -> callback(contract.parseResult(input, resultCode, data)) }
    activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
  }
}

class AppContextActivityResultCaller(private val appContext: AppContext) {
  /** The fallback is for results that outlive the launch's callback, which this host never drops. */
  fun <I : Serializable, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>,
    @Suppress("UNUSED_PARAMETER") fallback: (I, O) -> Unit,
  ) = AppContextActivityResultLauncher(appContext, contract)
}
