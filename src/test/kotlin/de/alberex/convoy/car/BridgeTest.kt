/*
 * Drives the module through its JavaScript entry points and checks what arrives in CarBridge:
 * parsed phone state, route, style and search answers, and the events sent back to JavaScript.
 * Each call runs the function and then idles the main looper, so work the module posts there is
 * done before the assertions read CarBridge. CarBridge is shared by all tests, so route and style
 * checks compare against the version read at the start rather than fixed numbers, and listeners
 * that are added are removed again.
 */
package de.alberex.convoy.car

import android.os.Looper
import expo.modules.kotlin.modules.JavaScriptModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  /**
   * Every event the module emits is recorded as name and body in order, so the last test can
   * compare the whole sequence.
   */
  private val js = JavaScriptModule(ConvoyCarModule()) { name, body -> events.add(name to body) }
  private fun call(function: String, vararg args: Any?) = js.call(function, *args).also { shadowOf(Looper.getMainLooper()).idle() }

  @Test
  fun phoneStateReachesTheCarAndListenersAreTold() {
    var told = 0
    val listener = { told++; Unit }
    CarBridge.addListener(listener)
    call("setState", """{
      "convoyName": "Ostsee",
      "members": [{"id": "a", "name": "Anna", "color": "#FF0000", "style": {"stripes": "racing", "underglow": "#00FF00"}}],
      "nav": {"active": true, "kind": "roundabout", "exit": 2, "toStop": {"m": 500, "s": 60}},
      "talk": {"live": true, "seconds": 5, "problem": {"id": 7, "title": "Stau", "message": "A1 dicht"}},
      "theme": {"mode": "racing", "accent": "rgba(255, 45, 45, 0.5)"},
      "info": {"id": 12.9, "text": "Neu"}, "etaAt": 1700000000000.7
    }""")
    // Parsing renames and fills in: style becomes look, color becomes paint, body defaults to
    // sedan and maxSeconds to 30, rgba(255, 45, 45, 0.5) becomes #7FFF2D2D (alpha 0.5 gives 7F),
    // and the fractional id and etaAt are cut to whole longs (12.9 gives 12).
    val s = CarBridge.state
    assertEquals(1, told)
    assertEquals("racing", s.members[0].look.stripes)
    assertEquals("#00FF00", s.members[0].look.underglow)
    assertEquals("#FF0000", s.members[0].paint)
    assertEquals("sedan", s.members[0].body)
    assertEquals("roundabout", s.nav!!.kind)
    assertEquals(500.0, s.nav!!.toStopM!!, 0.0)
    assertEquals(60.0, s.nav!!.toStopS!!, 0.0)
    assertEquals("Stau", s.talk.problemTitle)
    assertEquals("A1 dicht", s.talk.problemMessage)
    assertEquals(30, s.talk.maxSeconds)
    assertEquals("#7FFF2D2D", s.theme.accent)
    assertEquals(12L, s.infoId)
    assertEquals(1700000000000L, s.etaAt)
    assertTrue(s.online)

    // Broken JSON, or one member without an id, is dropped and the old state kept.
    call("setState", "{broken")
    call("setState", """{"members": [{"name": "ohne id"}]}""")
    call("setState", """{"destination": {"name": "ohne Koordinaten"}}""")
    // assertSame shows that the rejected inputs, including a destination without coordinates,
    // leave the very same state object in place, and told staying at 1 shows that no listener
    // fired.
    assertSame(s, CarBridge.state)
    assertEquals(1, told)
    CarBridge.removeListener(listener)
  }

  @Test
  fun routeStyleAndSearchAnswersAreCheckedWhole() {
    val version = CarBridge.routeVersion
    // A third number on a point is tolerated, and [1][1] reads the second number of the second
    // point.
    call("setRoute", "[[13.4, 52.5, 9], [13.5, 52.6]]")
    assertEquals(version + 1, CarBridge.routeVersion)
    assertEquals(52.6, CarBridge.route[1][1], 0.0)
    // One point with a single number rejects the whole route, so the version stays one above the
    // start.
    call("setRoute", "[[13.4, 52.5], [13.5]]")
    assertEquals(version + 1, CarBridge.routeVersion)

    val style = CarBridge.styleVersion
    call("setStyle", """{"version": 8, "n": $style}""")
    // The same style JSON twice bumps styleVersion only once.
    call("setStyle", """{"version": 8, "n": $style}""")
    assertEquals(style + 1, CarBridge.styleVersion)

    call("setSearchResults", """{"query": "Ro", "error": "Kein Netz"}""")
    assertEquals(CarSearch("Ro", emptyList(), "Kein Netz"), CarBridge.search)
    // A result that carries only a name rejects the whole answer, so search keeps the earlier Ro
    // answer.
    call("setSearchResults", """{"query": "Ros", "results": [{"name": "Rostock"}]}""")
    assertEquals("Ro", CarBridge.search!!.query)
  }

  @Test
  fun carActionsAndConnectionReachJavaScriptUntilTheModuleIsGone() {
    CarBridge.emitAction(mapOf("type" to "voice"))
    CarBridge.updateCarConnected(true)
    assertEquals(true, call("isCarConnected"))
    assertEquals(listOf("onCarAction" to mapOf("type" to "voice"), "onCarConnection" to mapOf("connected" to true)), events)

    // After destroy nothing more is forwarded: events stay at two and the action listener is
    // cleared to null.
    js.destroy()
    CarBridge.emitAction(mapOf("type" to "voice"))
    CarBridge.updateCarConnected(false)
    assertEquals(2, events.size)
    assertNull(CarBridge.actionListener)
  }
}
