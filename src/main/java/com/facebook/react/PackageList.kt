package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage

/** The app's React Native packages, as autolinking writes them in a full build. */
class PackageList(application: Application) {
  val packages: List<ReactPackage> = listOf(ExpoModulesPackage())
}
