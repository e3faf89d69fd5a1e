/*
 * Empty serializable input for the sign-in contract; it carries no data.
 */
package expo.modules.cafebazaarauth

import java.io.Serializable

internal class SignInInput : Serializable
