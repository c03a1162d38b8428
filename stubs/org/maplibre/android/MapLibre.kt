/*
 * Stand-in for MapLibre's Android SDK (its native renderer can't load here): same package, class
 * and member names as the real library, only the members this project calls. It keeps what the
 * code hands it and does camera and screen projection with plain Web-Mercator maths; it draws no
 * tiles.
 */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
  companion object {
    private val instance = MapLibre()

    @JvmStatic fun getInstance(context: Context): MapLibre = instance
  }
}
