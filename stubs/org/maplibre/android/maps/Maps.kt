/*
 * Stand-in for MapLibre's map classes (see org/maplibre/android/MapLibre.kt): the view, the map
 * with its camera and projection, and the style that keeps the sources, layers and images the
 * code hands it. Nothing is drawn and no style is fetched: a style given by URI keeps the URI.
 */
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

class MapLibreMapOptions {
  var textureMode = false
    private set

  fun textureMode(on: Boolean) = apply { textureMode = on }

  companion object {
    @JvmStatic fun createFromAttributes(context: Context) = MapLibreMapOptions()
  }
}

fun interface OnMapReadyCallback {
  fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context, val options: MapLibreMapOptions) : FrameLayout(context) {
  /** The map this view shows; handed out through [getMapAsync]. */
  val map = MapLibreMap(this)
  var maximumFps = 0
    private set
  var destroyed = false
    private set

  fun onCreate(savedInstanceState: Bundle?) { alive.add(this) }
  fun onStart() {}
  fun onResume() {}
  fun onPause() {}
  fun onStop() {}
  fun onDestroy() { destroyed = true; alive.remove(this) }
  fun setMaximumFps(fps: Int) { maximumFps = fps }

  /** Like the real view, the map is handed over later on the main thread. */
  fun getMapAsync(callback: OnMapReadyCallback) {
    Handler(Looper.getMainLooper()).post { if (!destroyed) callback.onMapReady(map) }
  }

  companion object {
    /** The views created and not yet destroyed, so a reader can see what each map holds. */
    @JvmField val alive = mutableListOf<MapView>()
  }
}

class UiSettings {
  var isLogoEnabled = true
  var isAttributionEnabled = true
  var isCompassEnabled = true
}

class MapLibreMap(private val view: MapView) {
  val uiSettings = UiSettings()
  var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 1.0, 0.0, 0.0, DoubleArray(4))
    private set
  var style: Style? = null
    private set
  val projection = Projection(this)
  internal val width get() = view.width
  internal val height get() = view.height

  fun moveCamera(update: CameraUpdate) {
    val next = update.getCameraPosition(this)
    cameraPosition = CameraPosition.Builder(next).zoom(next.zoom.coerceIn(0.0, 22.0))
        .tilt(next.tilt.coerceIn(0.0, 60.0)).bearing((next.bearing % 360 + 360) % 360).build()
  }

  /** Nothing is drawn here, so an animation ends at once where the real one would. */
  fun animateCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

  /** Moves the map content by x, y pixels, as a drag would. */
  fun scrollBy(x: Float, y: Float, duration: Long) {
    val c = cameraPosition
    val (tx, ty) = Projection.world(c.target!!, c.zoom)
    val (dx, dy) = Projection.unrotate(x.toDouble(), y.toDouble(), c.bearing)
    cameraPosition = CameraPosition.Builder(c).target(Projection.latLng(tx - dx, ty - dy, c.zoom)).build()
  }

  /** Loads the style on the next pass of the main thread, as the real map does. */
  fun setStyle(builder: Style.Builder, loaded: Style.OnStyleLoaded) {
    val next = Style(builder.json, builder.uri)
    style = next
    Handler(Looper.getMainLooper()).post { if (style === next) loaded.onStyleLoaded(next) }
  }
}

/** Web-Mercator projection about the camera target, at the centre of the padded view. */
class Projection(private val map: MapLibreMap) {
  internal fun center(): Pair<Double, Double> {
    val p = map.cameraPosition.padding
    return Pair(p[0] + (map.width - p[0] - p[2]) / 2, p[1] + (map.height - p[1] - p[3]) / 2)
  }

  fun toScreenLocation(latLng: LatLng): PointF {
    val c = map.cameraPosition
    val (x, y) = world(latLng, c.zoom)
    val (tx, ty) = world(c.target!!, c.zoom)
    val (rx, ry) = rotate(x - tx, y - ty, -c.bearing)
    val (cx, cy) = center()
    return PointF((cx + rx).toFloat(), (cy + ry).toFloat())
  }

  fun fromScreenLocation(x: Float, y: Float): LatLng {
    val c = map.cameraPosition
    val (cx, cy) = center()
    val (dx, dy) = unrotate(x - cx, y - cy, c.bearing)
    val (tx, ty) = world(c.target!!, c.zoom)
    return latLng(tx + dx, ty + dy, c.zoom)
  }

  companion object {
    private fun size(zoom: Double) = 512.0 * 2.0.pow(zoom)

    /** World pixels of a place at [zoom]. */
    internal fun world(p: LatLng, zoom: Double): Pair<Double, Double> {
      val lat = Math.toRadians(p.latitude.coerceIn(-85.05112878, 85.05112878))
      val s = size(zoom)
      return Pair((p.longitude + 180) / 360 * s, (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * s)
    }

    internal fun latLng(x: Double, y: Double, zoom: Double): LatLng {
      val s = size(zoom)
      val lat = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y / s))) - PI / 2)
      return LatLng(lat, x / s * 360 - 180)
    }

    internal fun rotate(x: Double, y: Double, degrees: Double): Pair<Double, Double> {
      val a = Math.toRadians(degrees)
      return Pair(x * cos(a) - y * sin(a), x * sin(a) + y * cos(a))
    }

    /** Turns a screen offset into a world offset under a map turned by [bearing]. */
    internal fun unrotate(x: Double, y: Double, bearing: Double) = rotate(x, y, bearing)
  }
}

class Style(val json: String?, val uri: String?) {
  val sources = LinkedHashMap<String, Source>()
  val layers = ArrayList<Layer>()
  val images = LinkedHashMap<String, Bitmap>()

  fun addSource(source: Source) { sources[source.id] = source }
  fun addLayer(layer: Layer) { layers.add(layer) }
  fun addImage(name: String, image: Bitmap) { images[name] = image }
  fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

  @Suppress("UNCHECKED_CAST")
  fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

  class Builder {
    var json: String? = null
      private set
    var uri: String? = null
      private set

    fun fromJson(v: String) = apply { json = v }
    fun fromUri(v: String) = apply { uri = v }
  }

  fun interface OnStyleLoaded {
    fun onStyleLoaded(style: Style)
  }
}
