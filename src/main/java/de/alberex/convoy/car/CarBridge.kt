package de.alberex.convoy.car

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null when the key is absent, JSON null, or not numeric (optDouble yields NaN).
 */
fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (!has(key) || isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

/**
 * An empty string is also treated as absent.
 */
fun JSONObject.optStringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

/**
 * Process-wide car-session state: updated from the phone side and read by the Android Auto
 * session. Updates are applied on the main thread and announced to the registered listeners.
 */
object CarBridge {
  /**
   * State fields are written only inside posts to the main looper, so updates apply in order.
   * Volatile lets other threads read the latest values.
   */
  private val main = Handler(Looper.getMainLooper())
  private val stateListeners = mutableSetOf<() -> Unit>()

  @Volatile
  var carConnected: Boolean = false
    private set
  @Volatile
  var appAlive: Boolean = false
    private set
  @Volatile
  var state: CarState = CarState.EMPTY
    private set
  @Volatile
  var route: List<DoubleArray> = emptyList()
    private set
  @Volatile
  var routeVersion: Int = 0
    private set
  @Volatile
  var styleJson: String? = null
    private set
  @Volatile
  var styleVersion: Int = 0
    private set
  @Volatile
  var search: CarSearch? = null
    private set
  /** Receives actions emitted from the car. */
  var actionListener: ((Map<String, Any?>) -> Unit)? = null
  /** Called whenever the Android Auto connection state is updated. */
  var connectionListener: ((Boolean) -> Unit)? = null

  /** Parses a snapshot and replaces the state. */
  fun setState(json: String) {
    // Parsing happens on the caller's thread. An invalid snapshot is dropped and the previous
    // state kept.
    val parsed = try {
      CarState.parse(json)
    } catch (_: Exception) {
      return
    }
    main.post {
      state = parsed
      // appAlive becomes true only after a snapshot parses.
      appAlive = true
      notifyListeners()
    }
  }

  /** Parses a JSON array of coordinate pairs from the phone. */
  fun setRoute(json: String) {
    val parsed = mutableListOf<DoubleArray>()
    // One malformed pair rejects the whole route. Extra values per pair are ignored.
    try {
      val arr = JSONArray(json)
      for (i in 0 until arr.length()) {
        val p = arr.getJSONArray(i)
        parsed.add(doubleArrayOf(p.getDouble(0), p.getDouble(1)))
      }
    } catch (_: Exception) {
      return
    }
    main.post {
      route = parsed
      // Readers can compare routeVersion to detect a new route without comparing lists.
      routeVersion += 1
      notifyListeners()
    }
  }

  /** Parses a {"query", "results": [{name,label,lat,lng}], "error"?} answer from the phone. */
  fun setSearchResults(json: String) {
    val parsed = try {
      val obj = JSONObject(json)
      val results = mutableListOf<CarSearchResult>()
      // A missing "results" array gives an empty list, but a result without lat or lng drops the
      // whole answer.
      val arr = obj.optJSONArray("results") ?: JSONArray()
      for (i in 0 until arr.length()) {
        val r = arr.getJSONObject(i)
        results.add(CarSearchResult(
          r.optString("name", ""), r.optString("label", ""),
          r.getDouble("lat"), r.getDouble("lng")))
      }
      CarSearch(obj.optString("query", ""), results, obj.optStringOrNull("error"))
    } catch (_: Exception) {
      return
    }
    main.post {
      search = parsed
      notifyListeners()
    }
  }

  /** Accepts a style JSON from the phone (bumps version only when changed). */
  fun setStyle(json: String) {
    main.post {
      // An identical style string neither bumps the version nor notifies listeners.
      if (json == styleJson) return@post
      styleJson = json
      styleVersion += 1
      notifyListeners()
    }
  }

  /** Notifies listeners without a state change. */
  fun poke() {
    main.post { notifyListeners() }
  }

  /**
   * Returns false if the listener is already registered.
   */
  fun addListener(l: () -> Unit): Boolean = stateListeners.add(l)

  fun removeListener(l: () -> Unit): Boolean = stateListeners.remove(l)

  private fun notifyListeners() {
    // Iterating a copy lets a listener remove itself during notification.
    for (listener in stateListeners.toList()) {
      try {
        listener()
      } catch (_: Exception) {
        // listeners must not break the bridge.
      }
    }
  }

  fun emitAction(action: Map<String, Any?>) {
    // Runs synchronously on the caller's thread, unlike the posted state updates.
    actionListener?.invoke(action)
  }

  fun updateCarConnected(connected: Boolean) {
    // Not posted: the flag and the listener are updated on the caller's thread.
    carConnected = connected
    connectionListener?.invoke(connected)
  }
}
