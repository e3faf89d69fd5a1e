// Stand-in for Expo's AppContext (expo-modules-core): what the Expo host hands a module. The host
// side (install, onActivityResult) is what the Expo runtime does for a module on a real device.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class AppContext(val reactContext: Context?, var currentActivity: Activity? = null) {
  internal val pendingResults = mutableMapOf<Int, (Int, Intent?) -> Unit>()

  /** Builds the module's definition over this context, as the Expo host does when it loads it. */
  fun install(module: Module): ModuleDefinitionData {
    module.appContext = this
    return module.definition().also { it.registerContracts?.invoke(AppContextActivityResultCaller(this)) }
  }

  /** The current activity's result for a launch, handed on as the Expo host's activity does. */
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    pendingResults.remove(requestCode)?.invoke(resultCode, data)
  }
}
