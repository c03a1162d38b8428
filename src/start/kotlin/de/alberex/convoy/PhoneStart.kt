/*
 * Runs the phone application and its main activity under Robolectric and prints what each step
 * reached. It reports which application React Native and Expo were loaded for, at which release
 * level, and how many packages the React host links. It also reports which component the wrapped
 * delegate started, with which architecture flags, and whether back finishes the activity. It
 * makes no assertions; only a failing cast stops it.
 */
package de.alberex.convoy

import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the phone app on the React Native stand-in and prints what it handed the runtime:
 * `mvn test -Dtest=PhoneStart` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class PhoneStart {
  @Test
  fun start() {
    // The cast fails unless the test application is a MainApplication.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    println("application: ${app.javaClass.name}")
    println("  React Native loaded for ${ReactNativeApplicationEntryPoint.loadedFor?.javaClass?.simpleName}" +
        " at release level ${DefaultNewArchitectureEntryPoint.loadedLevel}")
    println("  Expo told of ${ApplicationLifecycleDispatcher.createdApplication?.javaClass?.simpleName}")
    println("  React host with ${app.reactHost.packages.size} linked packages")

    // setup drives the activity through create, start and resume before get returns it.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    // Both casts fail if the activity's delegate is not the Expo wrapper around a
    // DefaultReactActivityDelegate.
    val delegate = wrapper.delegate as DefaultReactActivityDelegate
    println("activity: ${activity.javaClass.name}, splash on ${SplashScreenManager.activity?.javaClass?.simpleName}")
    println("  component \"${wrapper.startedComponent}\" through ${wrapper.javaClass.simpleName}" +
        " (new architecture ${wrapper.isNewArchitectureEnabled}) around ${delegate.javaClass.superclass.simpleName}" +
        " (fabric ${delegate.isFabricEnabled})")
    // Whether back finishes the activity depends on the SDK level, as PhoneAppTest checks for
    // Android R and below.
    activity.onBackPressed()
    println("  back: finishing=${activity.isFinishing}")
  }
}
