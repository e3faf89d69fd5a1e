/*
 * Adapts the Bazaar sign-in screen to the Expo activity-result API. createIntent builds the
 * sign-in intent with default options, and parseResult turns the returned intent into an account
 * id. A non-OK result, a missing intent or an unreadable account all yield null.
 */
package expo.modules.cafebazaarauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.farsitel.bazaar.core.BazaarSignIn
import com.farsitel.bazaar.core.model.BazaarSignInOptions
import com.farsitel.bazaar.core.model.SignInOption
import expo.modules.kotlin.activityresult.AppContextActivityResultContract

internal class BazaarSignInContract : AppContextActivityResultContract<SignInInput, SignInResult?> {
  override fun createIntent(context: Context, input: SignInInput): Intent =
    BazaarSignIn.getClient(
      context,
      BazaarSignInOptions.Builder(SignInOption.DEFAULT_SIGN_IN).build(),
    ).signInIntent

  override fun parseResult(input: SignInInput, resultCode: Int, intent: Intent?): SignInResult? {
    if (resultCode != Activity.RESULT_OK || intent == null) return null
    val account = BazaarSignIn.getSignedInAccountFromIntent(intent) ?: return null
    return SignInResult(account.accountId)
  }
}
