/*
 * Checks the phone app's start path under Robolectric. The application must have loaded React
 * Native at the stable release level and informed Expo, and it must forward configuration changes
 * to Expo. The main activity must show the splash screen and start the "main" component through
 * the Expo delegate wrapper, with the new architecture and Fabric on. Back finishes the activity
 * on the default SDK but keeps it on Android R and below.
 */
package de.alberex.convoy

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PhoneAppTest {
  @Test
  fun applicationLoadsReactNativeThenTellsExpo() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.loadedLevel)
    assertSame(app, ReactNativeApplicationEntryPoint.loadedFor)
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    // A copy with a changed font scale, so the check proves the exact object passed to
    // onConfigurationChanged reaches Expo.
    val config = Configuration(app.resources.configuration).apply { fontScale = 1.3f }
    app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.lastConfiguration)
  }

  @Test
  fun activityShowsSplashAndStartsMainThroughTheWrappedDelegate() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertSame(activity, SplashScreenManager.activity)
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.isNewArchitectureEnabled)
    assertEquals("main", wrapper.startedComponent)
    assertTrue((wrapper.delegate as DefaultReactActivityDelegate).isFabricEnabled)

    activity.onBackPressed()
    assertTrue("Android S and later finish", activity.isFinishing)
  }

  @Test
  fun backOnAndroidRAndBelowKeepsTheRootActivity() {
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is overwritten to R for this test only; the finally block restores the old value so
    // later tests see the real level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      activity.onBackPressed()
      assertFalse(activity.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }
}
