/*
 * Builds a complete Android Auto session under Robolectric. It creates the car app service and a
 * test car context, reports a handshake at the given API level, lets the caller adjust the
 * context, and then drives the session to RESUMED. After that, callers hand in a surface and pump
 * the main looper and frames through idle. They can also read the latest template of a screen,
 * click actions, and push phone state through the companion's state. Construction order matters:
 * setup runs after the handshake but before the session starts.
 */
package de.alberex.convoy.car

import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.car.app.HandshakeInfo
import androidx.car.app.Screen
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.Template
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.testing.navigation.TestNavigationManager
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * The car's host, as app-testing gives it: binds the service, shakes hands, runs the session.
 * Used by [CarStart] and the tests.
 */
class CarHost(apiLevel: Int = 7, setup: (TestCarContext) -> Unit = {}) {
  val service: ConvoyCarAppService = Robolectric.buildService(ConvoyCarAppService::class.java).create().get()
  val context: TestCarContext = TestCarContext.createCarContext(service.application)
  val session = service.onCreateSession()
  val controller: SessionController

  init {
    // Frames are held back and only advance when idle moves the looper clock in 16 ms steps, so
    // frame callbacks run only when asked for.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    context.updateHandshakeInfo(HandshakeInfo("host", apiLevel))
    setup(context)
    // Both the session controller and the context's own lifecycle are set to RESUMED. Queued work
    // then runs, so the first screen exists before the constructor returns.
    controller = SessionController(session, context, Intent()).moveToState(Lifecycle.State.RESUMED)
    context.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
    idle()
  }

  val app: TestAppManager get() = context.getCarService(TestAppManager::class.java)
  val screens: TestScreenManager get() = context.getCarService(TestScreenManager::class.java)
  val nav: TestNavigationManager get() = context.getCarService(TestNavigationManager::class.java)
  // The first screen pushed, cast to MainScreen; it throws if none was pushed yet.
  val main get() = screens.screensPushed.first() as MainScreen
  val top: Screen get() = screens.top

  fun surface(width: Int = 800, height: Int = 480) {
    // Needs the session to have registered a surface callback; 160 is the density in dpi passed
    // along with the size.
    app.surfaceCallback!!.onSurfaceAvailable(SurfaceContainer(Surface(SurfaceTexture(0)), width, height, 160))
    idle()
  }

  /** Runs what is posted and [n] frames. */
  fun idle(n: Int = 0) {
    shadowOf(Looper.getMainLooper()).idle()
    // Each step advances 16 ms, one frame at the delay set in init.
    repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
  }

  fun template(screen: Screen = top): Template {
    // Invalidating asks for a fresh template; the newest one returned for exactly this screen is
    // taken, and last throws if there is none.
    screen.invalidate()
    return app.templatesReturned.last { it.first === screen }.second
  }

  fun click(action: Action?) {
    // Throws a NullPointerException for a null action or one without a click delegate.
    action!!.onClickDelegate!!.sendClick(Callback)
    idle()
  }

  fun stop() = controller.moveToState(Lifecycle.State.DESTROYED)

  object Callback : androidx.car.app.OnDoneCallback

  companion object {
    /** Sends the phone's state and lets the main thread apply it. */
    fun state(json: String) {
      // Sets the state, then runs the main looper so work posted to apply it has run before the
      // call returns.
      CarBridge.setState(json)
      shadowOf(Looper.getMainLooper()).idle()
    }
  }
}
