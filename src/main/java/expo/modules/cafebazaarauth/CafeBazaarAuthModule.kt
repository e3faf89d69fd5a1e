/*
 * Exposes Bazaar sign-in and store helpers to JavaScript. The sign-in launcher is registered in
 * RegisterActivityContracts and kept in signInLauncher for signInAsync to use. The other functions
 * need only the React context and return false or null when it is absent. SDK failures are caught
 * and become false, null or a direct store launch instead of reaching JavaScript.
 */
package expo.modules.cafebazaarauth

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import com.farsitel.bazaar.BazaarClientProxy
import com.farsitel.bazaar.BazaarResponse
import com.farsitel.bazaar.core.BazaarSignIn
import com.farsitel.bazaar.core.callback.BazaarSignInCallback
import com.farsitel.bazaar.core.model.BazaarSignInAccount
import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

private const val BAZAAR_PACKAGE = "com.farsitel.bazaar"

class CafeBazaarAuthModule : Module() {

    /**
     * Null until RegisterActivityContracts runs; signInAsync resolves null while it is unset.
     */
    private var signInLauncher: AppContextActivityResultLauncher<SignInInput, SignInResult?>? = null

    override fun definition() = ModuleDefinition {
        Name("CafeBazaarAuth")

        RegisterActivityContracts {
            // The registration callback does nothing; each launch in signInAsync supplies its own
            // callback.
            signInLauncher = registerForActivityResult(BazaarSignInContract()) { _, _ -> }
        }

        Function("isBazaarInstalled") {
            val context = appContext.reactContext ?: return@Function false
            try {
                BazaarClientProxy.isBazaarInstalledOnDevice(context)
            } catch (e: Throwable) {
                // Fall back to asking the package manager directly
                try {
                    // A successful getPackageInfo means installed; NameNotFoundException means not
                    // installed.
                    context.packageManager.getPackageInfo(BAZAAR_PACKAGE, 0)
                    true
                } catch (e1: PackageManager.NameNotFoundException) {
                    false
                }
            }
        }

        AsyncFunction("isNeededToUpdateBazaar") {
            val context = appContext.reactContext ?: return@AsyncFunction false
            try {
                // Only the auth-specific update flag is read, and any SDK error counts as no
                // update needed.
                BazaarClientProxy.isNeededToUpdateBazaar(context).needToUpdateForAuth
            } catch (e: Throwable) {
                false
            }
        }

        AsyncFunction("signInAsync") { promise: Promise ->
            val launcher = signInLauncher
            if (launcher == null) {
                promise.resolve(null)
                return@AsyncFunction
            }
            // The launch is posted to the main looper, so the promise settles later in the launch
            // callback, not when this block returns.
            Handler(Looper.getMainLooper()).post {
                try {
                    // A null contract result resolves null; otherwise JavaScript gets an object
                    // with a single accountId key.
                    launcher.launch(SignInInput()) { result ->
                        promise.resolve(
                            result?.let { mapOf("accountId" to it.accountId) }
                        )
                    }
                } catch (e: Throwable) {
                    // A launch failure also resolves null, so JavaScript sees it the same as a
                    // cancelled sign-in.
                    promise.resolve(null)
                }
            }
        }

        AsyncFunction("signOutAsync") { promise: Promise ->
            val context = appContext.reactContext ?: run { promise.resolve(null); return@AsyncFunction }
            // Sign-out resolves null whether disconnect succeeds or throws.
            try {
                BazaarSignIn.disconnect(context)
                promise.resolve(null)
            } catch (e: Throwable) {
                promise.resolve(null)
            }
        }

        AsyncFunction("getLastSignedInAccountAsync") { promise: Promise ->
            val context = appContext.reactContext ?: run { promise.resolve(null); return@AsyncFunction }
            // The activity is passed as the lifecycle owner only when it implements
            // LifecycleOwner; otherwise null is passed.
            val owner = appContext.currentActivity as? LifecycleOwner
            try {
                // The promise settles in onAccountReceived: no response or no data resolves null,
                // otherwise an object with accountId.
                BazaarSignIn.getLastSignedInAccount(context, owner, object : BazaarSignInCallback {
                    override fun onAccountReceived(response: BazaarResponse<BazaarSignInAccount>?) {
                        val account = response?.data
                        promise.resolve(
                            account?.let { mapOf("accountId" to it.accountId) }
                        )
                    }
                })
            } catch (e: Throwable) {
                promise.resolve(null)
            }
        }

        Function("showInstallBazaar") {
            val context = appContext.reactContext ?: return@Function null
            try {
                BazaarClientProxy.showInstallBazaarView(context)
            } catch (e: Throwable) {
                // Both show functions fall back to openBazaarStore when the SDK view fails, and
                // both always return null.
                openBazaarStore()
            }
            null
        }

        Function("showUpdateBazaar") {
            val context = appContext.reactContext ?: return@Function null
            try {
                BazaarClientProxy.showUpdateBazaarView(context)
            } catch (e: Throwable) {
                openBazaarStore()
            }
            null
        }
    }

    private fun openBazaarStore() {
        val context = appContext.reactContext ?: return
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("bazaar://details?id=$BAZAAR_PACKAGE")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // Bazaar app cannot handle the link; open the web page instead
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://cafebazaar.ir/app/$BAZAAR_PACKAGE")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
