// Stand-in for Expo's module functions (Expo's runtime is native code, which a JVM can't run): a
// function runs at once on the caller's thread, or on the main looper when asked, and settles its
// promise; a throw rejects it.
package expo.modules.kotlin.functions

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise

enum class Queues { MAIN, DEFAULT }

class AsyncFunctionComponent(private val body: (List<Any?>, Promise) -> Unit) {
  private var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  fun call(args: List<Any?>, promise: Promise) {
    val run = Runnable {
      try {
        body(args, promise)
      } catch (e: Exception) {
        promise.reject("ERR_UNEXPECTED", e.message, e)
      }
    }
    if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run.run()
  }
}
