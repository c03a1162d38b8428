/*
 * Starts the car session on MainScreen with a MapRenderer tied to the session lifecycle. It also
 * binds car-side helpers to that lifecycle: on create CarMic gets the car context, CarSpeed starts
 * and CarBridge is marked connected, and on destroy these steps are undone.
 */
package de.alberex.convoy.car

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Einstiegspunkt fürs Auto: startet mit dem Kartenbildschirm. */
class ConvoySession : Session() {
  override fun onCreateScreen(intent: Intent): Screen {
    val renderer = MapRenderer(carContext, lifecycle)

    // Autoabhängige Dienste (Mikro, Tempo) an den Lebenszyklus der Sitzung binden.
    lifecycle.addObserver(
        object : DefaultLifecycleObserver {
          override fun onCreate(owner: LifecycleOwner) {
            CarMic.carContext = carContext
            CarSpeed.start(carContext)
            CarBridge.updateCarConnected(true)
          }

          override fun onDestroy(owner: LifecycleOwner) {
            CarMic.stop()
            CarMic.carContext = null
            CarSpeed.stop(carContext)
            CarBridge.updateCarConnected(false)
          }
        })

    return MainScreen(carContext, renderer)
  }
}
