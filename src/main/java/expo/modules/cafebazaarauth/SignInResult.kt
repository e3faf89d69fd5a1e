/*
 * Serializable result of a successful Bazaar sign-in, holding the account id.
 */
package expo.modules.cafebazaarauth

import java.io.Serializable

internal data class SignInResult(val accountId: String) : Serializable
