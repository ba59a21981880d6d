/*
 * Robolectric tests of the app's start, each of which launches MainActivity through launch(),
 * which installs the software keystore and runs the activity up to resumed. They then check the
 * registered fonts, the component the host loaded, the modules it created, and what the back
 * button does on each side of Android 12.
 */
package ai.obtario.authenticator

import android.os.Build
import com.facebook.react.common.assets.ReactFontManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startRegistersTheFontsRendersMainAndCreatesTheModules() {
    val host = launch().second
    for (family in listOf("Inter", "Inter Display")) assertNotNull(family, ReactFontManager.instance.fonts[family])
    assertEquals("main", host.component)
    // The host keeps its modules in a linked map filled in the order ExpoModulesPackageList lists
    // them, so this order is fixed.
    assertEquals(listOf("ObtarioClipboard", "ObtarioDeviceKey", "ObtarioScrypt"), host.modules.keys.toList())
  }

  @Test
  fun backFinishesTheActivityOnAndroid12AndUp() {
    val activity = launch().first.get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backMovesTheTaskToTheBackOnAndroid11AndBelow() {
    // SDK_INT is lowered to R before launch, so the activity already sees Android 11 when it is
    // created and when back is pressed.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val activity = launch().first.get()
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
  }
}
