/* Stand-in for MapLibre's geometry classes (see org/maplibre/android/MapLibre.kt). */
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
  class Builder {
    private val points = ArrayList<LatLng>()

    fun includes(latLngs: List<LatLng>) = apply { points.addAll(latLngs) }

    /**
     * Builds even from one point, whereas MapLibre throws below two.
     */
    fun build() = LatLngBounds(
        points.minOf { it.latitude }, points.minOf { it.longitude },
        points.maxOf { it.latitude }, points.maxOf { it.longitude })
  }
}
