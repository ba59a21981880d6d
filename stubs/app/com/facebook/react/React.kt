// Stand-in for React Native (its runtime is native code, which a JVM can't run): the application
// and host types the app names, and the delegate that loads the main component on the host.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle

interface ReactPackage

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactHost {
  /** Renders [component] in [activity]. */
  fun start(activity: Activity, component: String)

  fun destroy()
}

open class ReactActivityDelegate(val activity: ReactActivity, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as ReactApplication).reactHost.start(activity, mainComponentName!!)
  }
}

object ReactNativeApplicationEntryPoint {
  // React Native's native libraries have nothing to load on a JVM.
  fun loadReactNative(context: Context) {}
}
