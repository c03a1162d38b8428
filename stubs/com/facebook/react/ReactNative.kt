/*
 * Stand-in for the React Native runtime that runs the phone app's JavaScript (not part of this
 * project): the classes MainApplication and MainActivity use, called members only. It loads no
 * JavaScript; it keeps what the app hands it so a reader can see it.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

/** A native package linked into the app. */
interface ReactPackage

interface ReactHost {
  val packages: List<ReactPackage>
}

interface ReactApplication {
  val reactHost: ReactHost
}

/** The packages autolinking found; the stand-in links none. */
class PackageList(private val context: Context) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** The context React Native was loaded for; null until [loadReactNative]. */
  var loadedFor: Context? = null
    private set

  @JvmStatic fun loadReactNative(context: Context) {
    loadedFor = context
    DefaultNewArchitectureEntryPoint.load()
  }
}
