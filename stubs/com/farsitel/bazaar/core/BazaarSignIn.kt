// Stand-in for the store's sign-in SDK (not served by any registry reached here). The sign-in
// screen is the store app's; an account comes only from the result intent that the store app
// returns, whose "accountId" extra this stand-in reads and remembers until disconnect.
package com.farsitel.bazaar.core

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import com.farsitel.bazaar.BazaarResponse
import com.farsitel.bazaar.core.callback.BazaarSignInCallback
import com.farsitel.bazaar.core.model.BazaarSignInAccount
import com.farsitel.bazaar.core.model.BazaarSignInOptions

object BazaarSignIn {
  @Volatile private var account: BazaarSignInAccount? = null

  class Client(val signInIntent: Intent)

  fun getClient(context: Context, options: BazaarSignInOptions) =
    Client(Intent("com.farsitel.bazaar.SIGN_IN").setPackage("com.farsitel.bazaar").putExtra("option", options.option.name))

  fun getSignedInAccountFromIntent(intent: Intent): BazaarSignInAccount? =
    intent.getStringExtra("accountId")?.let { BazaarSignInAccount(it) }?.also { account = it }

  fun disconnect(context: Context) {
    account = null
  }

  fun getLastSignedInAccount(context: Context, owner: LifecycleOwner?, callback: BazaarSignInCallback) {
    callback.onAccountReceived(BazaarResponse(account))
  }
}
