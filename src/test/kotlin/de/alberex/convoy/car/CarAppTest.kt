/*
 * Checks the car session lifecycle and the service's host check. Starting a CarHost must show
 * MainScreen, hand its context to CarMic, mark the car connected and install MapRenderer as the
 * surface callback, and stopping clears the flag and the mic context. The validator allows every
 * host only while the debuggable flag is set, and otherwise uses a list that includes the
 * projection host's package.
 */
package de.alberex.convoy.car

import android.content.pm.ApplicationInfo
import androidx.car.app.validation.HostValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarAppTest {
  @Test
  fun sessionStartsWithTheMapAndReportsTheCar() {
    val host = CarHost()
    assertTrue(host.main is MainScreen)
    assertSame(host.context, CarMic.carContext)
    assertTrue(CarBridge.carConnected)
    assertTrue(host.app.surfaceCallback is MapRenderer)

    host.stop()
    assertFalse(CarBridge.carConnected)
    assertEquals(null, CarMic.carContext)
  }

  @Test
  fun hostValidatorAllowsAllOnlyWhenDebuggable() {
    val service = Robolectric.buildService(ConvoyCarAppService::class.java).create().get()
    // The flag is changed on the live applicationInfo, so one service instance is asked in both
    // modes.
    service.applicationInfo.flags = service.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    assertSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, service.createHostValidator())
    service.applicationInfo.flags = service.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    val release = service.createHostValidator()
    assertNotSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, release)
    assertTrue("com.google.android.projection.gearhead" in release.allowedHosts)
  }
}
