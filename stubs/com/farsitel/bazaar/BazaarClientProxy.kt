// Stand-in for the store's client SDK (not served by any registry reached here): it asks the
// package manager for the store app and opens the store's own page; it signs nobody in.
package com.farsitel.bazaar

import android.content.Context
import android.content.Intent
import android.net.Uri

class BazaarResponse<T>(val data: T?)

object BazaarClientProxy {
  private const val STORE_PACKAGE = "com.farsitel.bazaar"

  /** Store versions below this one cannot serve sign-in in this stand-in. */
  private const val MIN_AUTH_VERSION_CODE = 1_400_000L

  class UpdateCheck(val needToUpdateForAuth: Boolean)

  fun isBazaarInstalledOnDevice(context: Context): Boolean = storeVersionCode(context) != null

  fun isNeededToUpdateBazaar(context: Context) =
    UpdateCheck(storeVersionCode(context)?.let { it < MIN_AUTH_VERSION_CODE } ?: false)

  fun showInstallBazaarView(context: Context) = openStorePage(context)

  fun showUpdateBazaarView(context: Context) = openStorePage(context)

  private fun storeVersionCode(context: Context): Long? = try {
    context.packageManager.getPackageInfo(STORE_PACKAGE, 0).longVersionCode
  } catch (_: Exception) {
    null
  }

  /** Throws ActivityNotFoundException when the store app is not there to show its page. */
  private fun openStorePage(context: Context) {
    context.startActivity(
      Intent(Intent.ACTION_VIEW, Uri.parse("bazaar://details?id=$STORE_PACKAGE"))
        .setPackage(STORE_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
  }
}
