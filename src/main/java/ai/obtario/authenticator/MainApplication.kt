/*
 * Starts the app process: it builds the React host lazily from the generated package list,
 * registers the bundled fonts, sets the New Architecture release level, then loads React Native
 * and tells Expo lifecycle listeners the application was created. Configuration changes go to the
 * same dispatcher.
 */
package ai.obtario.authenticator

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = PackageList(this).packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Register the bundled Inter fonts before React Native is loaded.
    ReactFontManager.instance.addCustomFont(this, "Inter", R.font.xml_inter)
    ReactFontManager.instance.addCustomFont(this, "Inter Display", R.font.xml_inter_display)
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        // "stable" uppercases to STABLE, which is a valid name; any unknown name would throw and
        // fall back to STABLE in the catch.
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    // Runs after the fonts and release level are set, so React Native starts with both.
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
