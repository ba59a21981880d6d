// Stand-in for Expo's module API (Expo's runtime is native code, which a JVM can't run): what a
// module sees of the app, and the promise that a function settles.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?) {
  var activity: Activity? = null

  /** The activity showing the app, or null once it is gone. */
  val currentActivity get() = activity?.takeUnless { it.isDestroyed }
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
