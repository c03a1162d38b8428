package de.alberex.convoy.car

import android.graphics.Bitmap
import android.view.View
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.navigation.model.NavigationTemplate
import expo.modules.kotlin.modules.JavaScriptModule
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the car app on the Android Auto test host, feeds it the phone's JSON and shows what the
 * car got: `mvn test -Dtest=CarStart -Dcar.json=src/start/car.json` (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarStart {
  @Test
  fun start() {
    val input = JSONObject(File(System.getProperty("car.json") ?: "src/start/car.json").readText())

    // The phone's JavaScript: the ConvoyCar module and what comes back from it.
    val js = JavaScriptModule(ConvoyCarModule()) { name, body -> println("event $name $body") }

    // The host binds the service, shakes hands, runs the session and hands the map a surface.
    val host = CarHost(input.optInt("carApiLevel", 7))
    val width = input.optInt("width", 800)
    val height = input.optInt("height", 480)
    host.surface(width, height)

    input.optJSONObject("style")?.let { js.call("setStyle", it.toString()) }
    input.optJSONArray("route")?.let { js.call("setRoute", it.toString()) }
    js.call("setState", input.getJSONObject("state").toString())
    host.idle(60)

    // The driver's touches: the menu button in the action strip, then points on the map.
    if (input.optBoolean("menu")) host.click((host.template() as NavigationTemplate).actionStrip!!.actions[0])
    val clicks = input.optJSONArray("clicks")
    for (i in 0 until (clicks?.length() ?: 0)) {
      val p = clicks!!.getJSONArray(i)
      host.app.surfaceCallback!!.onClick(p.getDouble(0).toFloat(), p.getDouble(1).toFloat())
      host.idle(30)
    }

    println("top screen: ${host.top.javaClass.simpleName}, ${describe(host.template())}")
    val mapView = MapView.alive.last()
    val style = mapView.map.style!!
    println("map style: " + (style.uri ?: JSONObject(style.json!!).optString("name", "from the phone")))
    for ((id, source) in style.sources) {
      println("  source $id: ${JSONObject((source as GeoJsonSource).geoJson).getJSONArray("features").length()} features")
    }
    println("  ${style.layers.size} layers, images ${style.images.keys}")
    println("camera: ${mapView.map.cameraPosition}")

    val root = mapView.parent as View
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    root.draw(android.graphics.Canvas(bitmap))
    val png = File("target/car-surface.png")
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("surface written to $png")
    js.destroy()
  }

  private fun describe(t: androidx.car.app.model.Template): String = when (t) {
    is NavigationTemplate -> "NavigationTemplate with ${t.actionStrip?.actions?.size ?: 0} actions" +
        " and ${t.mapActionStrip?.actions?.size ?: 0} map actions"
    is ListTemplate -> "ListTemplate ${t.title}: " + t.singleList?.items?.joinToString { (it as Row).title.toString() }
    else -> t.javaClass.simpleName
  }
}
