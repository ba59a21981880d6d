// Stand-in for Expo's host (Expo's runtime is native code, which a JVM can't run): it builds the
// React host, creates the modules that ExpoModulesPackageList names when the main component loads,
// and lets the JavaScript's part call them by module and function name.
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoModulesPackage : ReactPackage {
  fun createModules() = ExpoModulesPackageList().getModulesList().map { it.getDeclaredConstructor().newInstance() }
}

class ExpoReactHost(context: Context, private val packages: List<ReactPackage>) : ReactHost {
  val appContext = AppContext(context)
  var component: String? = null
  val modules = linkedMapOf<String, ModuleDefinition>()

  override fun start(activity: Activity, component: String) {
    appContext.activity = activity
    this.component = component
    if (modules.isNotEmpty()) return
    for (module in packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.createModules() }) {
      module.appContext = appContext
      module.definition().let { modules[it.name] = it }
    }
  }

  fun call(module: String, function: String, args: List<Any?>, promise: Promise) =
    modules.getValue(module).functions.getValue(function).call(args, promise)

  override fun destroy() {
    modules.values.forEach { it.onDestroy() }
    modules.clear()
  }
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost = ExpoReactHost(context, packageList)
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}

// This app's packages register no application lifecycle listeners, so there is no one to tell.
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
