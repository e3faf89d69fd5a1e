// Stand-in for the store's sign-in SDK callback (not served by any registry reached here).
package com.farsitel.bazaar.core.callback

import com.farsitel.bazaar.BazaarResponse
import com.farsitel.bazaar.core.model.BazaarSignInAccount

interface BazaarSignInCallback {
  fun onAccountReceived(response: BazaarResponse<BazaarSignInAccount>?)
}
