// Stand-in for Expo's module definition DSL (expo-modules-core): Name, Function, AsyncFunction and
// RegisterActivityContracts. The host calls a function by name; a sync call returns its value or
// throws, an async one settles the Promise it is given.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller

class ModuleDefinitionBuilder {
  var name = ""
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  var registerContracts: (AppContextActivityResultCaller.() -> Unit)? = null

  fun Name(name: String) { this.name = name }

  fun RegisterActivityContracts(block: AppContextActivityResultCaller.() -> Unit) { registerContracts = block }

  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }

  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
    // Arguments are cast as given, without the conversion Expo makes from JavaScript values, so a
    // wrong type throws ClassCastException.
    functions[name] = { body(it[0] as P0) }
  }

  inline fun <reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> Any?) {
    functions[name] = { body(it[0] as P0, it[1] as P1) }
  }

  fun AsyncFunction(name: String, body: () -> Any?) { asyncFunctions[name] = { _, promise -> promise.resolve(body()) } }

  /** A first parameter of type Promise is the promise form: the body settles it itself. */
  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    asyncFunctions[name] = if (P0::class == Promise::class) { _, promise -> body(promise as P0) }
    else { args, promise -> promise.resolve(body(args[0] as P0)) }
  }
}

class ModuleDefinitionData(val name: String, private val builder: ModuleDefinitionBuilder) {
  val registerContracts get() = builder.registerContracts

  fun call(function: String, vararg args: Any?): Any? =
    (builder.functions[function] ?: error("No function $function in $name"))(args.toList())

  fun callAsync(function: String, vararg args: Any?): Promise = Promise().also {
    (builder.asyncFunctions[function] ?: error("No async function $function in $name"))(args.toList(), it)
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData {
  val builder = ModuleDefinitionBuilder().apply(block)
  return ModuleDefinitionData(builder.name, builder)
}
