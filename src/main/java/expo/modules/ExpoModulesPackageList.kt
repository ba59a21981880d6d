package expo.modules

import ai.obtario.clipboard.ObtarioClipboardModule
import ai.obtario.devicekey.ObtarioDeviceKeyModule
import ai.obtario.scrypt.ObtarioScryptModule

/** The app's Expo modules, as Expo's autolinking writes them in a full build. */
class ExpoModulesPackageList {
  fun getModulesList() =
    listOf(ObtarioClipboardModule::class.java, ObtarioDeviceKeyModule::class.java, ObtarioScryptModule::class.java)
}
