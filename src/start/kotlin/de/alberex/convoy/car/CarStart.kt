package de.alberex.convoy.car

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.View
import androidx.car.app.HandshakeInfo
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import expo.modules.kotlin.modules.JavaScriptModule
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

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
    val looper = shadowOf(Looper.getMainLooper())
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    fun frames(n: Int) = repeat(n) { looper.idleFor(Duration.ofMillis(16)) }

    // The phone's JavaScript: the ConvoyCar module and what comes back from it.
    val js = JavaScriptModule(ConvoyCarModule()) { name, body -> println("event $name $body") }

    // The host binds the service, shakes hands and runs the session.
    val service = Robolectric.buildService(ConvoyCarAppService::class.java).create().get()
    val context = TestCarContext.createCarContext(service.application)
    context.updateHandshakeInfo(HandshakeInfo("host", input.optInt("carApiLevel", 7)))
    SessionController(service.onCreateSession(), context, Intent()).moveToState(Lifecycle.State.RESUMED)
    context.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
    val app = context.getCarService(TestAppManager::class.java)
    val width = input.optInt("width", 800)
    val height = input.optInt("height", 480)
    app.surfaceCallback!!.onSurfaceAvailable(SurfaceContainer(Surface(SurfaceTexture(0)), width, height, 160))
    looper.idle()

    input.optJSONObject("style")?.let { js.call("setStyle", it.toString()) }
    input.optJSONArray("route")?.let { js.call("setRoute", it.toString()) }
    js.call("setState", input.getJSONObject("state").toString())
    looper.idle()
    frames(60)

    // The driver's touches: the menu button in the action strip, then points on the map.
    val top = context.getCarService(TestScreenManager::class.java).top
    if (input.optBoolean("menu")) {
      (template(app, top) as NavigationTemplate).actionStrip!!.actions[0].onClickDelegate!!.sendClick(Done)
      looper.idle()
    }
    val clicks = input.optJSONArray("clicks")
    for (i in 0 until (clicks?.length() ?: 0)) {
      val p = clicks!!.getJSONArray(i)
      app.surfaceCallback!!.onClick(p.getDouble(0).toFloat(), p.getDouble(1).toFloat())
      frames(30)
    }

    println("top screen: ${top.javaClass.simpleName}, ${describe(template(app, top))}")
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

  private fun template(app: TestAppManager, screen: androidx.car.app.Screen): androidx.car.app.model.Template {
    screen.invalidate()
    return app.templatesReturned.last { it.first === screen }.second
  }

  private fun describe(t: androidx.car.app.model.Template): String = when (t) {
    is NavigationTemplate -> "NavigationTemplate with ${t.actionStrip?.actions?.size ?: 0} actions" +
        " and ${t.mapActionStrip?.actions?.size ?: 0} map actions"
    is ListTemplate -> "ListTemplate ${t.title}: " + t.singleList?.items?.joinToString { (it as Row).title.toString() }
    else -> t.javaClass.simpleName
  }

  private object Done : androidx.car.app.OnDoneCallback
}
