// Stand-in for Expo's splash screen (Expo's runtime is native code, which a JVM can't run): the app
// has no splash screen to show here.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
