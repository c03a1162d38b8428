/*
 * Exposes a native module named ConvoyCar that passes app state, route, style and search-result
 * strings to CarBridge and sends car actions, connection changes and microphone audio back to
 * JavaScript as events. Listeners are set when the module is created and cleared when it is
 * destroyed.
 */
package de.alberex.convoy.car

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ConvoyCarModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ConvoyCar")

    Events("onCarAction", "onCarConnection", "onCarAudio", "onCarAudioEnd")

    OnCreate {
      CarBridge.actionListener = { action ->
        sendEvent("onCarAction", action)
      }
      CarBridge.connectionListener = { connected ->
        sendEvent("onCarConnection", mapOf("connected" to connected))
      }
    }

    // Passing null removes the callbacks and stopping the microphone ends its chunks, so they no
    // longer reach sendEvent on this module after it is gone.
    OnDestroy {
      CarBridge.actionListener = null
      CarBridge.connectionListener = null
      CarMic.stop()
    }

    Function("setState") { state: String ->
      CarBridge.setState(state)
    }

    Function("setRoute") { json: String ->
      CarBridge.setRoute(json)
    }

    Function("setStyle") { json: String ->
      CarBridge.setStyle(json)
    }

    Function("setSearchResults") { results: String ->
      CarBridge.setSearchResults(results)
    }

    // Returns the current flag directly, so JavaScript can read the state without waiting for an
    // onCarConnection event.
    Function("isCarConnected") {
      CarBridge.carConnected
    }

    // Start the mic; audio chunks stream back via onCarAudio events, the end via onCarAudioEnd.
    Function("startCarMic") {
      // Each chunk is sent as a map under the key data, and the end event carries an empty map.
      CarMic.start(
        { b64: String -> sendEvent("onCarAudio", mapOf("data" to b64)) },
        { sendEvent("onCarAudioEnd", emptyMap<String, Any>()) }
      )
    }

    Function("stopCarMic") {
      CarMic.stop()
    }
  }
}
