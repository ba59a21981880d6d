// Stand-in for React Native's defaults (React Native's runtime is native code, which a JVM can't run).
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

open class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String, fabricEnabled: Boolean) :
  ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
  var releaseLevel = ReleaseLevel.STABLE
  val fabricEnabled = true
}
