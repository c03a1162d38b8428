/*
 * Root car screen: a navigation template over the map drawn by MapRenderer, with the car's
 * navigation session kept in step with CarBridge state. The constructor gives the renderer
 * callbacks that push WriteScreen or DestinationScreen or redraw the template, and it registers
 * the car's stop-navigation callback. On create, onState subscribes to CarBridge. On destroy it
 * unsubscribes and ends any running navigation. Each state change starts or ends car navigation
 * and, while navigating, sends a Trip with the current step and arrival estimate.
 */
package de.alberex.convoy.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Template
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.car.app.navigation.model.Destination
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.navigation.model.Trip
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.TimeZone

class MainScreen(carContext: CarContext, private val renderer: MapRenderer) : Screen(carContext) {

  private val navManager = carContext.getCarService(NavigationManager::class.java)
  /**
   * True between a successful navigationStarted and the matching end, so each call is made only
   * when the state really changes.
   */
  private var navStarted = false
  /**
   * Stored once so that onDestroy removes the same function instance that onCreate added.
   */
  private val listener = { onState() }

  init {
    renderer.screens =
        object : MapRenderer.Screens {
          override fun openWrite() {
            screenManager.push(WriteScreen(carContext))
          }

          override fun openSearch() {
            screenManager.push(DestinationScreen(carContext))
          }

          override fun refreshTemplate() = invalidate()
        }

    // Stopp-Navigation-Button des Autos → Navigation auch auf dem Handy abbrechen.
    navManager.setNavigationManagerCallback(
        object : NavigationManagerCallback {
          override fun onStopNavigation() {
            // The car host ended navigation itself, so the flag is reset; a later state with
            // active nav starts it again.
            navStarted = false
            CarBridge.emitAction(mapOf("type" to "nav", "active" to false))
          }
        })

    lifecycle.addObserver(
        object : DefaultLifecycleObserver {
          override fun onCreate(owner: LifecycleOwner) {
            CarBridge.addListener(listener)
          }

          override fun onDestroy(owner: LifecycleOwner) {
            CarBridge.removeListener(listener)
            if (navStarted) {
              // Any exception is swallowed so teardown always reaches the reset of navStarted.
              try {
                navManager.navigationEnded()
              } catch (_: Exception) {}
              navStarted = false
            }
          }
        })
  }

  /** Koppelt den Navigationsstatus des Autos an den aktiven Navigationsstatus im Zustand. */
  private fun onState() {
    // A missing nav and an inactive nav both count as not following.
    val following = CarBridge.state.nav?.active == true
    // Exceptions from the navigation manager or from building the trip are swallowed. navStarted
    // changes only after the call returns, so a failed navigationStarted is tried again on the
    // next state change.
    try {
      when {
        following && !navStarted -> {
          navManager.navigationStarted()
          navStarted = true
        }
        !following && navStarted -> {
          navManager.navigationEnded()
          navStarted = false
        }
      }
      // While navigating, the car shows the current step and the estimate to the destination.
      if (navStarted) CarBridge.state.let { s -> s.nav?.let { navManager.updateTrip(trip(s, it)) } }
    } catch (_: Exception) {}
  }

  private fun trip(state: CarState, nav: CarNav): Trip {
    // The same arrival time serves both the step estimate and the destination estimate.
    val arrival = DateTimeWithZone.create(state.arrivalAt(nav), TimeZone.getDefault())
    val step = Step.Builder()
        .setManeuver(Maneuvers.build(carContext, nav.kind, nav.exit))
        .setRoad(nav.road.ifEmpty { nav.title })
        .build()
    val trip = Trip.Builder()
        .addStep(step, TravelEstimate.Builder(Maneuvers.distance(nav.toNextM), arrival).build())
    // A destination needs a name; without one the car gets the step alone.
    val name = state.destination?.name ?: nav.title
    // A destination with an empty name gives "" rather than falling back to nav.title, so no
    // destination is added in that case.
    if (name.isNotEmpty()) trip.addDestination(
        Destination.Builder().setName(name).build(),
        TravelEstimate.Builder(Maneuvers.distance(nav.remainingM), arrival)
            .setRemainingTimeSeconds(nav.remainingS.toLong())
            .build())
    return trip.build()
  }

  override fun onGetTemplate(): Template {
    // Read once for the label and icon; the click handler asks the renderer again, so it acts on
    // the panel state at click time.
    val panel = renderer.panelOpen()
    return NavigationTemplate.Builder()
        .setActionStrip(
            ActionStrip.Builder()
                .addAction(
                    Action.Builder()
                        .setTitle(if (panel) "Schließen" else "Menü")
                        .setIcon(
                            CarIcon.Builder(
                                    IconCompat.createWithResource(
                                        carContext,
                                        if (panel) R.drawable.car_ic_close
                                        else R.drawable.car_ic_menu))
                                .build())
                        .setOnClickListener {
                          // Eine Top-Level-Aktion: Menü öffnen ↔ offene Panels schließen.
                          if (renderer.panelOpen()) renderer.closePanels() else renderer.showMenu()
                        }
                        .build())
                // Menü und Schnellnachrichten als eigene Bildschirme.
                .addAction(screenAction("Convoy", R.drawable.car_ic_group) { MenuScreen(carContext, renderer) })
                .addAction(screenAction("Nachrichten", R.drawable.car_ic_message) { QuickMessageScreen(carContext) })
                .build())
        // Karten-Aktionsleiste enthält nur den Schwenk-Button.
        .setMapActionStrip(
            ActionStrip.Builder().addAction(Action.PAN).build())
        .build()
  }

  /**
   * The factory runs only on click, so each tap pushes a new screen instance.
   */
  private fun screenAction(title: String, icon: Int, screen: () -> Screen): Action =
      Action.Builder()
          .setTitle(title)
          .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, icon)).build())
          .setOnClickListener { screenManager.push(screen()) }
          .build()

  companion object {
    // Maps a notice kind to its icon; null and unknown kinds get the message icon.
    fun noticeIcon(kind: String?): Int =
        when (kind) {
          "ok" -> R.drawable.car_ic_ok
          "wait" -> R.drawable.car_ic_wait
          "fuel" -> R.drawable.car_ic_fuel
          "lost" -> R.drawable.car_ic_lost
          "pause" -> R.drawable.car_ic_pause
          "radio" -> R.drawable.car_ic_radio
          else -> R.drawable.car_ic_message
        }
  }
}
