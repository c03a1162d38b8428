/*
 * Stand-in for MapLibre's camera classes (see org/maplibre/android/MapLibre.kt). Each update
 * computes the new position with plain Web-Mercator maths (512 px world at zoom 0).
 */
package org.maplibre.android.camera

import android.graphics.Point
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Projection
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow

class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Double,
    @JvmField val tilt: Double,
    @JvmField val bearing: Double,
    @JvmField val padding: DoubleArray,
) {
  /**
   * Formats its own layout with rounded numbers, unlike the text of the real
   * CameraPosition.toString.
   */
  override fun toString() =
      "target=$target zoom=${"%.2f".format(zoom)} bearing=${"%.1f".format(bearing)} " +
          "tilt=${"%.1f".format(tilt)} padding=${padding.joinToString(",") { "%.0f".format(it) }}"

  class Builder() {
    private var target: LatLng? = null
    private var zoom = 0.0
    private var tilt = 0.0
    private var bearing = 0.0
    private var padding = DoubleArray(4)

    constructor(from: CameraPosition) : this() {
      target = from.target; zoom = from.zoom; tilt = from.tilt; bearing = from.bearing
      padding = from.padding
    }

    fun target(v: LatLng?) = apply { target = v }
    fun zoom(v: Double) = apply { zoom = v }
    fun tilt(v: Double) = apply { tilt = v }
    fun bearing(v: Double) = apply { bearing = v }
    fun padding(v: DoubleArray) = apply { padding = v.copyOf() }
    fun padding(left: Double, top: Double, right: Double, bottom: Double) =
        apply { padding = doubleArrayOf(left, top, right, bottom) }
    fun build() = CameraPosition(target, zoom, tilt, bearing, padding)
  }
}

fun interface CameraUpdate {
  fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
  @JvmStatic fun newCameraPosition(position: CameraPosition) = CameraUpdate { map ->
    CameraPosition.Builder(position).target(position.target ?: map.cameraPosition.target).build()
  }

  @JvmStatic fun zoomBy(amount: Double) = CameraUpdate { map ->
    CameraPosition.Builder(map.cameraPosition).zoom(map.cameraPosition.zoom + amount).build()
  }

  /** Zooms about [focus]: the place under that screen point stays there. */
  @JvmStatic fun zoomBy(amount: Double, focus: Point) = CameraUpdate { map ->
    val now = map.cameraPosition
    val zoom = now.zoom + amount
    val p = map.projection
    val under = p.fromScreenLocation(focus.x.toFloat(), focus.y.toFloat())
    val (cx, cy) = p.center()
    val (ux, uy) = Projection.world(under, zoom)
    val (tx, ty) = Projection.unrotate(focus.x - cx, focus.y - cy, now.bearing)
    CameraPosition.Builder(now).zoom(zoom).target(Projection.latLng(ux - tx, uy - ty, zoom)).build()
  }

  /** Fits [bounds] inside the view less the given padding, which the camera keeps. */
  @JvmStatic fun newLatLngBounds(
      bounds: LatLngBounds, bearing: Double, tilt: Double,
      paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int,
  ) = CameraUpdate { map ->
    val (x1, y1) = Projection.world(LatLng(bounds.north, bounds.west), 0.0)
    val (x2, y2) = Projection.world(LatLng(bounds.south, bounds.east), 0.0)
    val w = (map.width - paddingLeft - paddingRight).coerceAtLeast(1).toDouble()
    val h = (map.height - paddingTop - paddingBottom).coerceAtLeast(1).toDouble()
    // Fits the plain north-west to south-east box, so bearing and tilt are only copied into the
    // camera, whereas MapLibre fits the view as turned and tilted by them.
    val scale = min(w / (x2 - x1).coerceAtLeast(1e-9), h / (y2 - y1).coerceAtLeast(1e-9))
    val zoom = (ln(scale) / ln(2.0)).coerceIn(0.0, 22.0)
    val f = 2.0.pow(zoom)
    CameraPosition.Builder()
        .target(Projection.latLng((x1 + x2) / 2 * f, (y1 + y2) / 2 * f, zoom))
        .zoom(zoom).bearing(bearing).tilt(tilt)
        .padding(paddingLeft.toDouble(), paddingTop.toDouble(), paddingRight.toDouble(), paddingBottom.toDouble())
        .build()
  }
}
