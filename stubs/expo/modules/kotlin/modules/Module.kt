// Stand-in for Expo's Module base class (expo-modules-core): the host sets appContext and builds
// definition().
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
