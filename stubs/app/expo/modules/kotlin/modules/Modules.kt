// Stand-in for Expo's module DSL (Expo's runtime is native code, which a JVM can't run): a module's
// name, its async functions by name (a trailing Promise settles itself, else the returned value
// resolves), and what runs when the host tears it down.
@file:Suppress("UNCHECKED_CAST", "FunctionName")

package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionComponent

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  val functions = mutableMapOf<String, AsyncFunctionComponent>()
  var onDestroy = {}

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  private fun function(name: String, body: (List<Any?>, Promise) -> Unit) =
    AsyncFunctionComponent(body).also { functions[name] = it }

  private fun <R> returning(name: String, body: (List<Any?>) -> R) =
    function(name) { args, promise -> promise.resolve(body(args).takeUnless { it == Unit }) }

  fun AsyncFunction(name: String, body: () -> Any?) = returning(name) { body() }

  fun <R, A> AsyncFunction(name: String, body: (A) -> R) = returning(name) { body(it[0] as A) }

  fun <R, A, B> AsyncFunction(name: String, body: (A, B) -> R) = returning(name) { body(it[0] as A, it[1] as B) }

  fun <R, A, B, C> AsyncFunction(name: String, body: (A, B, C) -> R) =
    returning(name) { body(it[0] as A, it[1] as B, it[2] as C) }

  fun <R, A, B, C, D, E, F> AsyncFunction(name: String, body: (A, B, C, D, E, F) -> R) =
    returning(name) { body(it[0] as A, it[1] as B, it[2] as C, it[3] as D, it[4] as E, it[5] as F) }

  @JvmName("AsyncFunctionWithPromise")
  fun <A, B, C> AsyncFunction(name: String, body: (A, B, C, Promise) -> Unit) =
    function(name) { args, promise -> body(args[0] as A, args[1] as B, args[2] as C, promise) }

  @JvmName("AsyncFunctionWithPromise")
  fun <A, B, C, D, E> AsyncFunction(name: String, body: (A, B, C, D, E, Promise) -> Unit) =
    function(name) { args, promise -> body(args[0] as A, args[1] as B, args[2] as C, args[3] as D, args[4] as E, promise) }
}
