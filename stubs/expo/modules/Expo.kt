/*
 * Stand-in for the Expo runtime around React Native (not part of this project): the classes
 * MainApplication and MainActivity use, called members only. It keeps what it is handed.
 */
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ApplicationLifecycleDispatcher {
  var createdApplication: Application? = null
    private set
  var lastConfiguration: Configuration? = null
    private set

  @JvmStatic fun onApplicationCreate(application: Application) {
    createdApplication = application
  }

  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    lastConfiguration = newConfig
  }
}

object ExpoReactHostFactory {
  @JvmStatic fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
      object : ReactHost {
        override val packages = packageList
      }
}
