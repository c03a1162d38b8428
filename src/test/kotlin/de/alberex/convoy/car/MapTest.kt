/*
 * Renders the car map through a CarHost surface and inspects the MapLibre map and the HUD view
 * beside it. Every test starts from the same phone state, a three-point route and a minimal style
 * named phone, then creates the surface and idles a few frames, while the action listener records
 * what the map sends back. The assertions read GeoJSON sources by id, the style's images and the
 * camera. HUD text is captured by drawing the HUD view into a Canvas that only records drawText
 * calls. Clicks use fixed surface pixel positions of the HUD buttons and the panel rows.
 */
package de.alberex.convoy.car

import android.graphics.Canvas
import android.graphics.Paint
import android.view.ViewGroup
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import androidx.car.app.navigation.model.NavigationTemplate
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapTest {
  private lateinit var host: CarHost
  private val actions = mutableListOf<Map<String, Any?>>()
  private val renderer get() = host.app.surfaceCallback as MapRenderer
  /**
   * Always the newest entry in MapView.alive.
   */
  private val map get() = MapView.alive.last().map
  private fun features(source: String) =
      JSONObject(map.style!!.getSourceAs<GeoJsonSource>(source)!!.geoJson).getJSONArray("features")

  /** What the HUD draws as text, in drawing order. */
  private fun hudTexts(): List<String> {
    val texts = mutableListOf<String>()
    val canvas = object : Canvas() {
      override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts.add(text) }
    }
    (MapView.alive.last().parent as ViewGroup).getChildAt(1).draw(canvas)
    return texts
  }

  @Before
  fun start() {
    // State, route and style go into the shared bridge before the session and surface exist, and
    // each test then only idles frames.
    CarBridge.actionListener = { actions.add(it) }
    CarHost.state(STATE)
    CarBridge.setRoute("[[13.40,52.51],[13.41,52.52],[13.42,52.53]]")
    CarBridge.setStyle("""{"version":8,"name":"phone","sources":{},"layers":[]}""")
    host = CarHost()
    host.surface()
    host.idle(3)
  }

  @Test
  fun mapShowsRoutePlacesCarsAndFollowsMyCar() {
    assertEquals("phone", JSONObject(map.style!!.json!!).getString("name"))
    assertEquals(3, features("convoy-route").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates").length())
    val places = features("convoy-places")
    // Each place carries its kind in the icon property: the destination first, then the stop.
    assertEquals(listOf("convoy-dest", "convoy-stop"), (0 until places.length()).map {
      places.getJSONObject(it).getJSONObject("properties").getString("icon")
    })
    // Every member with a position gets a centre; the others get a name label.
    assertEquals(5, features("convoy-car-centers").length())
    // The shapes source holds more features than there are centres, so one car can be drawn from
    // several shapes.
    assertTrue(features("convoy-car-shapes").length() > 5)
    assertEquals(4, map.style!!.images.keys.count { it.startsWith("label-") })
    // After 120 frames the camera has settled on the member marked me: latitude 52.52, its heading
    // 90 as bearing, and a tilt of 50.
    host.idle(120)
    val camera = map.cameraPosition
    assertEquals(52.52, camera.target!!.latitude, 1e-4)
    assertEquals(90.0, camera.bearing, 1.0)
    assertEquals(50.0, camera.tilt, 0.1)
  }

  @Test
  fun membersGlideBetweenReportsAndJumpWhenFar() {
    fun lat(id: String): Double {
      val centers = features("convoy-car-centers")
      val f = (0 until centers.length()).map { centers.getJSONObject(it) }
          .first { it.getJSONObject("properties").getString("id") == id }
      return f.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1)
    }
    // Only member b's latitude moves, by 0.0005, which is a small step.
    val moved = STATE.replace("\"lat\": 52.521,", "\"lat\": 52.5215,")
    CarHost.state(moved)
    host.idle(2)
    // Two frames in, b lies strictly between its old and new latitude, and 150 frames later it has
    // arrived exactly.
    assertTrue(lat("b") > 52.521 && lat("b") < 52.5215)
    host.idle(150)
    assertEquals(52.5215, lat("b"), 1e-9)
    // A move to 52.53 is applied in full within two frames rather than glided.
    CarHost.state(moved.replace("52.5215", "52.53"))
    host.idle(2)
    assertEquals(52.53, lat("b"), 1e-9)
  }

  @Test
  fun hudButtonsZoomOverviewAndRecenterAndPanFreesTheMap() {
    host.idle(60)
    val followZoom = map.cameraPosition.zoom
    // Plus raises the zoom by one step once it has animated for 60 frames.
    renderer.onClick(766f, 150f) // plus
    host.idle(60)
    assertEquals(followZoom + 1, map.cameraPosition.zoom, 0.05)

    // Fit all switches to OVERVIEW, and the zoom is already below the follow zoom without any
    // idling.
    renderer.onClick(766f, 330f) // fit all
    assertEquals(MapRenderer.Mode.OVERVIEW, renderer.mode)
    assertTrue(map.cameraPosition.zoom < followZoom)

    renderer.onClick(766f, 270f) // crosshairs
    assertEquals(MapRenderer.Mode.FOLLOW, renderer.mode)

    // A pan frees the map, and a pinch afterwards keeps it FREE rather than going back to follow.
    renderer.onScroll(40f, 0f)
    assertEquals(MapRenderer.Mode.FREE, renderer.mode)
    renderer.onScale(400f, 240f, 2f)
    assertEquals(MapRenderer.Mode.FREE, renderer.mode)
  }

  @Test
  fun hudShowsNavConvoyInDrivingOrderAndEdgeMarkers() {
    // The arrival time is the phone's etaAt when it sends one, not now plus remainingS.
    val at = System.currentTimeMillis() + 2 * 3600_000L
    // etaAt, two hours ahead, is inserted just before the nav object, and the HUD must show it as
    // HH:mm in the German locale after "· an".
    CarHost.state(STATE.replace("\"nav\":", "\"etaAt\": $at, \"nav\":"))
    host.idle(2)
    val texts = hudTexts()
    val eta = SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(at))
    assertTrue(texts.toString(), texts.any { it.endsWith("· an $eta") })
    // The 437 m to the next turn is shown rounded as 450 m.
    assertTrue(texts.toString(), "450 m" in texts && "Hauptstraße" in texts)
    assertTrue("Offline" in texts && "Radio Eins" in texts && "Tankstopp" in texts)
    val order = texts.filter { t -> listOf("Ben", "Cara", "Du", "Paul", "Dirk", "Fritz").any { t.startsWith(it) } }
    // Driving order: members ahead sorted farthest first (9000, 800, 200 m), then me shown as Du,
    // then members behind nearest first (50, 300 m).
    assertEquals(listOf("Fritz", "Ben", "Cara", "Du", "Paul", "Dirk"), order.map { it.substringBefore(" ") })
    // The edge marker for the member 9000 m ahead shows FZ, taken from its two-word name.
    assertTrue("the member far ahead gets an edge marker", "FZ" in texts)
  }

  @Test
  fun menuRowsSendTheirActionsAndTheConvoyPanelInvites() {
    // A lambda, so every press reads the action strip from the current template.
    val menuButton = { (host.template(host.main) as NavigationTemplate).actionStrip!!.actions[0] }
    host.click(menuButton())
    assertTrue(renderer.panelOpen())
    host.click(menuButton())
    assertFalse("a second press closes the panel", renderer.panelOpen())
    host.click(menuButton())
    // Panel rows start at y 52 and are 56 px high, and +28 aims at a row's middle: 52 + 2·56 + 28
    // = 192 is the third row. The panel closes after sending.
    renderer.onClick(100f, 52f + 2 * 56f + 28f) // the first quick message
    assertEquals(mapOf("type" to "quick", "kind" to "fuel"), actions.last())
    assertFalse(renderer.panelOpen())

    // Long panels scroll: 11 menu rows, scrolled to the end by 204 px.
    renderer.showMenu()
    // The 1000 px scroll stops at the end, so row 7's middle (472) moves to 268, which is the
    // end-navigation row.
    renderer.onScroll(0f, 1000f)
    renderer.onClick(100f, 52f + 7 * 56f + 28f - 204f)
    assertEquals(mapOf("type" to "nav", "active" to false), actions.last())

    renderer.showMenu()
    renderer.onScroll(0f, 1000f)
    renderer.onClick(100f, 52f + 9 * 56f + 28f - 204f) // Convoy: back, 6 members, invite, friend, close
    renderer.onScroll(0f, 1000f)
    // The convoy panel is shorter, so its end offset is 148; row 7 there is the invite and sends
    // join with its code.
    renderer.onClick(100f, 52f + 7 * 56f + 28f - 148f)
    assertEquals(mapOf("type" to "join", "code" to "XY12"), actions.last())

    renderer.showMenu()
    renderer.onScroll(0f, 1000f)
    renderer.onClick(100f, 52f + 9 * 56f + 28f - 204f)
    renderer.onScroll(0f, 1000f)
    renderer.onClick(100f, 52f + 8 * 56f + 28f - 148f)
    // Only one friend row appears, the one not already in a convoy, so row 8 sends an invite for
    // u9 and closes the panel.
    assertEquals(mapOf("type" to "invite", "id" to "u9"), actions.last())
    assertFalse(renderer.panelOpen())
  }

  companion object {
    /**
     * Shared fixture, also used by ScreensTest: six members with mixed relations (one without
     * coordinates, one lagging, one leader), a destination, a stop, active navigation, a notice,
     * invites and friends.
     */
    const val STATE = """{
      "convoyName": "Ostsee", "convoyCode": "AB12", "canSetDestination": true, "hasDestination": true,
      "online": false, "radio": "Radio Eins", "leaderDistanceM": 1234,
      "members": [
        {"id": "a", "name": "Anna", "me": true, "lat": 52.52, "lng": 13.405, "heading": 90},
        {"id": "b", "name": "Ben", "relation": "ahead", "distanceM": 800, "lat": 52.521, "lng": 13.41},
        {"id": "c", "name": "Cara", "relation": "ahead", "distanceM": 200, "lat": 52.5205, "lng": 13.407},
        {"id": "d", "name": "Dirk", "relation": "behind", "distanceM": 300, "lat": 52.519, "lng": 13.40, "lagging": true},
        {"id": "p", "name": "Paul", "relation": "behind", "distanceM": 50},
        {"id": "f", "name": "Fritz Zorn", "relation": "ahead", "distanceM": 9000, "lat": 52.60, "lng": 13.50, "leader": true}
      ],
      "destination": {"name": "Warnemünde", "lat": 54.17, "lng": 12.08},
      "stop": {"name": "Rasthof", "lat": 53.0, "lng": 12.8},
      "nav": {"active": true, "kind": "left", "toNextM": 437, "road": "Hauptstraße", "remainingM": 230000,
              "remainingS": 8000, "toStop": {"m": 60000, "s": 2400}},
      "notice": {"id": "n1", "title": "Tankstopp", "text": "Bitte anhalten", "icon": "gas-station"},
      "talk": {"live": true, "seconds": 12, "maxSeconds": 30},
      "invites": [{"code": "XY12", "convoyName": "Harz", "fromName": "Olli"}],
      "friends": [{"id": "u9", "name": "Paula"}, {"id": "u8", "name": "Quentin", "inConvoy": true}]
    }"""
  }
}
