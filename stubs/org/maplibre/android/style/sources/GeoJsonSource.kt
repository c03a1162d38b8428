/* Stand-in for MapLibre's sources (see org/maplibre/android/MapLibre.kt): keeps the GeoJSON. */
package org.maplibre.android.style.sources

abstract class Source(val id: String)

class GeoJsonSource(id: String, geoJson: String) : Source(id) {
  var geoJson: String = geoJson
    private set

  fun setGeoJson(json: String) { geoJson = json }
}
