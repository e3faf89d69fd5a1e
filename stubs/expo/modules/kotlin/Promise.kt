// Stand-in for Expo's Promise (expo-modules-core), which the Expo runtime hands to an async
// function. Here the host keeps the settled value so that it can read it back.
package expo.modules.kotlin

/**
 * Has no reject, unlike Expo's Promise.
 */
open class Promise {
  var settled = false
    private set
  var value: Any? = null
    private set

  open fun resolve(value: Any?) {
    this.value = value
    settled = true
  }
}
