package de.alberex.convoy.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.CarIcon
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Basis für Auto-Screens, die bei Statusänderungen neu rendern. Abonniert in onCreate und beendet
 * das Abo in onDestroy.
 */
abstract class LiveScreen(carContext: CarContext) : Screen(carContext) {

  private var lastKey: String? = null
  /**
   * Re-renders only when the key changes. Updates that leave it equal are ignored.
   */
  private val listener: () -> Unit = {
    val k = key()
    if (k != lastKey) {
      lastKey = k
      invalidate()
    }
  }

  init {
    lifecycle.addObserver(
        object : DefaultLifecycleObserver {
          override fun onCreate(owner: LifecycleOwner) {
            // The key is taken at create, so an update that leaves it unchanged causes no extra
            // render.
            lastKey = key()
            CarBridge.addListener(listener)
          }

          override fun onDestroy(owner: LifecycleOwner) {
            // Removing the listener stops CarBridge from invalidating a destroyed screen.
            CarBridge.removeListener(listener)
          }
        })
  }

  /** Bei Änderung löst invalidate() ein Neurendern aus. */
  abstract fun key(): String

  protected fun icon(res: Int): CarIcon =
      CarIcon.Builder(IconCompat.createWithResource(carContext, res)).build()
}
