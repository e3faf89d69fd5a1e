/*
 * Checks the usage-access app-op for this app's own uid and package without throwing; only
 * MODE_ALLOWED counts, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give false.
 */
package expo.modules.pranalocker

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

internal object LockerPermissions {
  /** Whether the user allowed usage access (the GET_USAGE_STATS app-op) for this app. */
  fun usageAllowed(context: Context): Boolean {
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
      AppOpsManager.MODE_ALLOWED
  }
}
