/*
 * Tests the car microphone through the JavaScript module, and the speed listener behind CarSpeed.
 * The mic tests feed the fake host a byte stream, call startCarMic, and collect the base64
 * onCarAudio chunks until onCarAudioEnd. The emit callback blocks on a latch, so the test can act
 * while the recording side is held inside an emit. The speed test installs a proxy CarInfo that
 * only records added and removed listeners, then pushes Speed values into the single registered
 * one.
 */
package de.alberex.convoy.car

import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.CarInfo
import androidx.car.app.hardware.info.Speed
import expo.modules.kotlin.modules.JavaScriptModule
import java.io.ByteArrayInputStream
import java.lang.reflect.Proxy
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarPartsTest {
  /**
   * Each poll waits up to five seconds, and a timeout gives null, so the !! fails the test instead
   * of letting it hang; every event before the end must carry base64 data.
   */
  private fun chunksUntilEnd(events: LinkedBlockingQueue<Pair<String, Map<String, Any?>>>): List<ByteArray> {
    val chunks = ArrayList<ByteArray>()
    while (true) {
      val (name, body) = events.poll(5, TimeUnit.SECONDS)!!
      if (name == "onCarAudioEnd") return chunks
      chunks.add(Base64.getDecoder().decode(body["data"] as String))
    }
  }

  @Test
  fun carMicStreamsChunksAndTheRestThenEnds() {
    val host = CarHost()
    // Two full chunks of 3200 bytes plus 100 more, so the last chunk shows that a short rest is
    // still sent before the end event.
    val data = ByteArray(3200 * 2 + 100) { (it * 7).toByte() }
    host.context.fakeHost.setMicrophoneInputData(ByteArrayInputStream(data))
    val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()
    val gate = CountDownLatch(1)
    val js = JavaScriptModule(ConvoyCarModule()) { name, body ->
      gate.await(5, TimeUnit.SECONDS)
      events.add(name to body)
    }
    assertEquals(true, js.call("startCarMic"))
    assertEquals("refused while running", false, js.call("startCarMic"))
    gate.countDown()

    val chunks = chunksUntilEnd(events)
    assertEquals(listOf(3200, 3200, 100), chunks.map { it.size })
    assertArrayEquals(data, chunks.reduce { a, b -> a + b })
    js.destroy()
  }

  @Test
  fun carMicStoppedAndStartedAgainLeavesTheOldRecordingBehind() {
    val host = CarHost()
    host.context.fakeHost.setMicrophoneInputData(ByteArrayInputStream(ByteArray(3200 * 3) { 1 }))
    val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()
    val gate = CountDownLatch(1)
    val js = JavaScriptModule(ConvoyCarModule()) { name, body ->
      events.add(name to body)
      // Here the event is recorded first and the wait comes after, so the test sees the first
      // chunk, then stops and restarts while the old recording is still blocked inside its emit.
      gate.await(5, TimeUnit.SECONDS)
    }
    assertEquals(true, js.call("startCarMic"))
    assertEquals("onCarAudio", events.poll(5, TimeUnit.SECONDS)!!.first)
    js.call("stopCarMic")
    host.context.fakeHost.setMicrophoneInputData(ByteArrayInputStream(ByteArray(3200 + 100) { 2 }))
    assertEquals(true, js.call("startCarMic"))
    gate.countDown()

    val chunks = chunksUntilEnd(events)
    // The old stream is all 1 bytes and the new one all 2, so the first byte of each chunk tells
    // them apart.
    val (old, new) = chunks.partition { it[0] == 1.toByte() }
    assertTrue("the old recording sends only its rest", old.sumOf { it.size } < 3200)
    assertArrayEquals(ByteArray(3200 + 100) { 2 }, new.reduce { a, b -> a + b })
    assertEquals("the old recording sends nothing more and no second end", null, events.poll(1, TimeUnit.SECONDS))
    js.destroy()
  }

  @Test
  fun carMicIsRefusedBelowApiLevel5() {
    // The host is built only to set up a session with API level 4, and startCarMic must then
    // answer false.
    CarHost(apiLevel = 4)
    assertEquals(false, JavaScriptModule(ConvoyCarModule()) { _, _ -> }.call("startCarMic"))
  }

  @Test
  fun speedFlipsBetweenParkedAndMovingAndPokesListeners() {
    val listeners = ArrayList<OnCarDataAvailableListener<Speed>>()
    // Every CarInfo method returns null; the proxy records only the listener from
    // addSpeedListener, its second argument, and from removeSpeedListener, its first.
    val info = Proxy.newProxyInstance(CarInfo::class.java.classLoader, arrayOf(CarInfo::class.java)) { _, m, args ->
      @Suppress("UNCHECKED_CAST")
      when (m.name) {
        "addSpeedListener" -> listeners.add(args[1] as OnCarDataAvailableListener<Speed>)
        "removeSpeedListener" -> listeners.remove(args[0])
      }
      null
    } as CarInfo
    val host = CarHost { it.overrideCarService(CarHardwareManager::class.java, object : CarHardwareManager {
      override fun getCarInfo() = info
    }) }
    var pokes = 0
    val counter = { pokes++; Unit }
    CarBridge.addListener(counter)
    // Sends one reading to the only registered listener (single fails on zero or several) and
    // idles the host so the reading has been applied.
    fun speed(v: Float, status: Int = CarValue.STATUS_SUCCESS) {
      listeners.single().onCarDataAvailable(Speed.Builder().setRawSpeedMetersPerSecond(CarValue(v, 0, status)).build())
      host.idle()
    }

    // Worked sequence: 1 m/s stays parked with no poke, 12 flips to moving, and 20 stays moving,
    // so pokes is 1. An unavailable status then flips back to parked for the second poke, so
    // listeners are told only on a change.
    speed(1.0f)
    assertTrue(CarSpeed.parked)
    assertEquals(0, pokes)
    speed(12f)
    assertFalse(CarSpeed.parked)
    speed(20f)
    assertEquals(1, pokes)
    speed(20f, CarValue.STATUS_UNAVAILABLE)
    assertTrue("an unknown speed counts as parked", CarSpeed.parked)
    assertEquals(2, pokes)

    host.stop()
    assertTrue(listeners.isEmpty())
    CarBridge.removeListener(counter)
  }
}
