/*
 * Walks the car's template screens on a CarHost: the main navigation template's action strip, the
 * menu, chat and write, destination search, members and quick messages, and the trips handed to
 * the car's navigation manager. Each test records bridge actions and loads MapTest.STATE or a
 * smaller JSON. Rows are read from the current ListTemplate and clicked through their delegates
 * with the host's callback, then the host idles so pushes, pops and sent actions have happened.
 * The assertions check row titles, the screen on top, the last action map, toasts and the trips
 * sent.
 */
package de.alberex.convoy.car

import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.model.signin.InputSignInMethod
import androidx.car.app.model.signin.SignInTemplate
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.model.Distance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
  private lateinit var host: CarHost
  private val actions = mutableListOf<Map<String, Any?>>()

  /**
   * Expects the top template to be a ListTemplate with a single list of Row items; any other item
   * type fails the cast.
   */
  private fun rows(t: Template = host.template()) = (t as ListTemplate).singleList!!.items.map { it as Row }
  private fun row(title: String) = rows().first { it.title.toString() == title }
  private fun Row.click() {
    // The click goes through the delegate as the host would send it, and the idle afterwards lets
    // queued screen changes run.
    onClickDelegate!!.sendClick(CarHost.Callback)
    host.idle()
  }

  @Before
  fun start() {
    CarBridge.actionListener = { actions.add(it) }
    host = CarHost()
    CarHost.state(MapTest.STATE)
  }

  @Test
  fun stripOpensMenuAndQuickMessagesAndNavigationReachesTheTrip() {
    // In the strip, index 1 opens the menu and index 2 the quick messages.
    val strip = (host.template(host.main) as NavigationTemplate).actionStrip!!.actions
    host.click(strip[1])
    assertTrue(host.top is MenuScreen)
    host.screens.pop()
    host.click(strip[2])
    assertTrue(host.top is QuickMessageScreen)

    // Active navigation in the state started navigation once and sent a trip: a left turn on the
    // named road, 437 m rounded to 450 m, and the remaining 8000 s as the destination time.
    assertEquals(1, host.nav.navigationStartedCount)
    val trip = host.nav.tripsSent.last()
    assertEquals(Maneuver.TYPE_TURN_NORMAL_LEFT, trip.steps[0].maneuver!!.type)
    assertEquals("Hauptstraße", trip.steps[0].road.toString())
    val toNext = trip.stepTravelEstimates[0].remainingDistance!!
    assertEquals(450.0, toNext.displayDistance, 0.0)
    assertEquals(Distance.UNIT_METERS, toNext.displayUnit)
    assertEquals(8000L, trip.destinationTravelEstimates[0].remainingTimeSeconds)
    // Without a destination the step still reaches the car, on its own.
    CarHost.state(MapTest.STATE.replace("\"destination\"", "\"unnamed\""))
    val alone = host.nav.tripsSent.last()
    assertEquals(Maneuver.TYPE_TURN_NORMAL_LEFT, alone.steps[0].maneuver!!.type)
    assertTrue(alone.destinations.isEmpty())

    // The car's own stop button tells the phone; the phone ending navigation ends it in the car.
    host.nav.navigationManagerCallback!!.onStopNavigation()
    assertEquals(mapOf("type" to "nav", "active" to false), actions.last())
    // After the car's own stop, an inactive state ends nothing (count 0); only an active state
    // followed by an inactive one ends navigation, once.
    CarHost.state(MapTest.STATE.replace("\"active\": true", "\"active\": false"))
    assertEquals(0, host.nav.navigationEndedCount)
    CarHost.state(MapTest.STATE)
    CarHost.state(MapTest.STATE.replace("\"active\": true", "\"active\": false"))
    assertEquals(1, host.nav.navigationEndedCount)
  }

  @Test
  fun maneuversRoundDistancesForTheCarAndRoundaboutsCarryTheExit() {
    // Worked rounding: 12345 m gives 12 km, 1234 m gives 1.2 km with one decimal, 437 gives 450 m,
    // 123 gives 120 m, and -5 clamps to 0 m.
    assertEquals(
        listOf(12.0 to Distance.UNIT_KILOMETERS, 1.2 to Distance.UNIT_KILOMETERS_P1, 450.0 to Distance.UNIT_METERS,
            120.0 to Distance.UNIT_METERS, 0.0 to Distance.UNIT_METERS),
        listOf(12345.0, 1234.0, 437.0, 123.0, -5.0).map { Maneuvers.distance(it).let { d -> d.displayDistance to d.displayUnit } })
    // A roundabout with an exit number becomes enter-and-exit counterclockwise carrying that
    // number; without a number it is enter only, and no kind falls back to straight.
    val exit = Maneuvers.build(host.context, "roundabout", 2)
    assertEquals(Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW, exit.type)
    assertEquals(2, exit.roundaboutExitNumber)
    assertEquals(Maneuver.TYPE_ROUNDABOUT_ENTER_CCW, Maneuvers.build(host.context, "roundabout", null).type)
    assertEquals(Maneuver.TYPE_STRAIGHT, Maneuvers.build(host.context, null, null).type)
  }

  @Test
  fun menuRowsOpenScreensAndSendActions() {
    host.screens.push(MenuScreen(host.context, host.app.surfaceCallback as MapRenderer))
    // The full state gives five menu rows, while the empty state below gives only the no-convoy
    // row.
    assertEquals(listOf("Chat", "Convoy", "Navi beenden", "Ansagen aus", "Anderes Ziel"), rows().map { it.title.toString() })
    row("Chat").click()
    assertTrue(host.top is ChatScreen)
    host.screens.pop()
    row("Convoy").click()
    assertTrue(host.top is MembersScreen)
    host.screens.pop()
    row("Ansagen aus").click()
    assertEquals(mapOf("type" to "voice"), actions.last())
    host.screens.push(MenuScreen(host.context, host.app.surfaceCallback as MapRenderer))
    row("Anderes Ziel").click()
    assertTrue(host.top is DestinationScreen)

    CarHost.state("{}")
    host.screens.push(MenuScreen(host.context, host.app.surfaceCallback as MapRenderer))
    assertEquals(listOf("Kein Convoy aktiv"), rows().map { it.title.toString() })
  }

  @Test
  fun chatIsNewestFirstAndWriteSendsTrimmedText() {
    // The messages are given in sending order; the screen lists them newest first, and only the
    // quick one gets an image.
    CarHost.state("""{"chat": [{"id": "1", "from": "Ben", "text": "Hallo"},
        {"id": "2", "from": "Cara", "kind": "quick", "text": "Tankstopp"}]}""")
    host.screens.push(ChatScreen(host.context))
    val chat = rows()
    assertEquals(listOf("Cara", "Ben"), chat.map { it.title.toString() })
    assertTrue(chat[0].image != null && chat[1].image == null)
    host.click((host.template() as ListTemplate).actionStrip!!.actions[0])
    assertTrue(host.top is WriteScreen)

    val input = ((host.template() as SignInTemplate).signInMethod as InputSignInMethod).inputCallbackDelegate
    // Blank input shows a toast and stays on the write screen; real text is trimmed, sent as a
    // chat action, and the screen returns to chat.
    input.sendInputSubmitted("   ", CarHost.Callback)
    assertEquals("Erst etwas schreiben", host.app.toastsShown.last().toString())
    assertTrue(host.top is WriteScreen)
    input.sendInputSubmitted("  Bin gleich da ", CarHost.Callback)
    assertEquals(mapOf("type" to "chat", "text" to "Bin gleich da"), actions.last())
    assertTrue(host.top is ChatScreen)
  }

  @Test
  fun destinationSearchWaitsThenShowsResultsAndChooses() {
    CarHost.state("""{"places": [{"name": "Zuhause", "lat": 52.5, "lng": 13.4}]}""")
    host.screens.push(DestinationScreen(host.context))
    var search = host.template() as SearchTemplate
    // Saved places are listed with a star prefix before any search.
    assertEquals(listOf("★ Zuhause"), search.itemList!!.items.map { (it as Row).title.toString() })

    search.searchCallbackDelegate.sendSearchTextChanged("Ros", CarHost.Callback)
    // Typing waits: right after the text changes no search is sent, and once 500 ms of looper time
    // pass the search goes out and the template shows loading.
    host.idle()
    assertTrue(actions.none { it["type"] == "search" })
    ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
    assertEquals(mapOf("type" to "search", "query" to "Ros"), actions.last())
    assertTrue((host.template() as SearchTemplate).isLoading)

    search = host.template() as SearchTemplate
    // Submitting sends the search at once, without the wait.
    search.searchCallbackDelegate.sendSearchSubmitted("Rostock", CarHost.Callback)
    assertEquals(mapOf("type" to "search", "query" to "Rostock"), actions.last())
    // Answers are matched by query: one for Ros keeps the Rostock search loading, an empty list
    // shows "Nichts gefunden", an error shows its own text, and a later answer for the same query
    // replaces it.
    CarBridge.setSearchResults("""{"query": "Ros", "results": []}""")
    host.idle()
    assertTrue("results for another query keep loading", (host.template() as SearchTemplate).isLoading)
    CarBridge.setSearchResults("""{"query": "Rostock", "results": []}""")
    host.idle()
    assertEquals("Nichts gefunden", (host.template() as SearchTemplate).itemList!!.noItemsMessage.toString())
    CarBridge.setSearchResults("""{"query": "Rostock", "error": "Suche fehlgeschlagen"}""")
    host.idle()
    assertEquals("Suche fehlgeschlagen", (host.template() as SearchTemplate).itemList!!.noItemsMessage.toString())
    CarBridge.setSearchResults("""{"query": "Rostock", "results": [
        {"name": "Rostock", "label": "Mecklenburg-Vorpommern", "lat": 54.09, "lng": 12.13}]}""")
    host.idle()
    ((host.template() as SearchTemplate).itemList!!.items[0] as Row).click()
    assertEquals(mapOf("type" to "destination", "name" to "Rostock", "lat" to 54.09, "lng" to 12.13), actions.last())
    assertEquals("Neues Ziel für alle: Rostock", host.app.toastsShown.last().toString())
    assertTrue(host.top is MainScreen)
  }

  @Test
  fun membersListsOthersAndQuickMessagesSend() {
    host.screens.push(MembersScreen(host.context, host.app.surfaceCallback as MapRenderer))
    // Two action rows come first, then four members in the state's order; the me entry is not
    // among them.
    val members = rows()
    assertEquals("Alle auf der Karte zeigen", members[0].title.toString())
    assertEquals("Anderes Ziel wählen", members[1].title.toString())
    assertEquals(listOf("Ben", "Cara", "Dirk", "Paul"), members.drop(2).map { it.title.toString() })
    // Subtexts give distance and direction, append the lagging note, and show location paused for
    // the member without coordinates.
    assertEquals("800 m vor dir", members[2].texts[0].toString())
    assertEquals("300 m hinter dir · abgehängt", members[4].texts[0].toString())
    assertEquals("Standort pausiert", members[5].texts[0].toString())
    // Show all switches the renderer to OVERVIEW and goes back to MainScreen.
    members[0].click()
    assertEquals(MapRenderer.Mode.OVERVIEW, (host.app.surfaceCallback as MapRenderer).mode)
    assertTrue(host.top is MainScreen)

    host.screens.push(QuickMessageScreen(host.context))
    row("Chat öffnen").click()
    assertTrue(host.top is ChatScreen)
    host.screens.pop()
    // A quick message sends its kind, shows a toast and leaves the quick message screen.
    row("Pause").click()
    assertEquals(mapOf("type" to "quick", "kind" to "pause"), actions.last())
    assertEquals("An alle geschickt: Pause", host.app.toastsShown.last().toString())
    assertFalse(host.top is QuickMessageScreen)
  }
}
