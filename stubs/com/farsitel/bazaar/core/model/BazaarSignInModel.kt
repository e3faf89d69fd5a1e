// Stand-in for the store's sign-in SDK models (not served by any registry reached here).
package com.farsitel.bazaar.core.model

class BazaarSignInAccount(val accountId: String)

enum class SignInOption { DEFAULT_SIGN_IN }

class BazaarSignInOptions private constructor(val option: SignInOption) {
  class Builder(private val option: SignInOption) {
    fun build() = BazaarSignInOptions(option)
  }
}
