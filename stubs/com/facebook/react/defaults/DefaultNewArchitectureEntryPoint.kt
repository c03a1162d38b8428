/* Stand-in for React Native's DefaultNewArchitectureEntryPoint (see com/facebook/react/ReactNative.kt). */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  /** The release level the new architecture was loaded with; null until loaded. */
  var loadedLevel: ReleaseLevel? = null
    private set

  /** The new architecture (Fabric) is on once React Native has loaded it. */
  @JvmStatic val fabricEnabled: Boolean get() = loadedLevel != null

  fun load() {
    loadedLevel = releaseLevel
  }
}
