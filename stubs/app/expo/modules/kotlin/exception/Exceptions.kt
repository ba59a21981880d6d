// Stand-in for Expo's module exceptions (Expo's runtime is native code, which a JVM can't run).
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost.")
}
