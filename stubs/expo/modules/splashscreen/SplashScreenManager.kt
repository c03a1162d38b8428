/* Stand-in for Expo's splash screen (see expo/modules/Expo.kt): remembers the activity it covers. */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set

  @JvmStatic fun registerOnActivity(activity: Activity) {
    this.activity = activity
  }
}
