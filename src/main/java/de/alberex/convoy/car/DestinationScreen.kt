/*
 * Car search screen for choosing a destination. Typing sends debounced search actions through
 * CarBridge.emitAction, and the screen redraws when CarBridge.search or the saved places change.
 * Under two characters it lists saved places; otherwise it shows loading until a search result for
 * exactly the current query exists. Choosing an entry emits a destination action, shows a toast
 * and returns to the root screen.
 */
package de.alberex.convoy.car

import android.os.Handler
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template

/** Auto-seitige Zielsuche mit Lieblingsorten und Suchergebnissen. */
class DestinationScreen(carContext: CarContext) : LiveScreen(carContext) {

  private val handler = Handler(Looper.getMainLooper())
  /**
   * Holds the last scheduled search so the next keystroke can cancel it before it runs.
   */
  private var pending: Runnable? = null
  private var query = ""

  /**
   * Joins query, result count, error and places count, so a newly arrived result or error causes a
   * redraw. Results that change without changing their count do not.
   */
  override fun key() =
      "${CarBridge.search?.query}|${CarBridge.search?.results?.size}|${CarBridge.search?.error}|${CarBridge.state.places.size}"

  override fun onGetTemplate(): Template {
    val search = CarBridge.search
    val builder =
        SearchTemplate.Builder(
                object : SearchTemplate.SearchCallback {
                  override fun onSearchTextChanged(searchText: String) = schedule(searchText)

                  override fun onSearchSubmitted(searchText: String) = schedule(searchText, true)
                })
            .setHeaderAction(Action.BACK)
            .setSearchHint("Ziel suchen")
            .setShowKeyboardByDefault(false)
    if (query.isNotEmpty()) builder.setInitialSearchText(query)

    val list = ItemList.Builder()
    if (query.trim().length < 2) {
      // Zu kurzer Suchtext → Lieblingsorte (bzw. ein Hinweis, wenn keine vorhanden sind).
      val places = CarBridge.state.places
      if (places.isEmpty())
          list.setNoItemsMessage(
              "Tippe einen Ort ein – oder speichere auf dem Handy Lieblingsorte.")
      for (p in places) {
        list.addItem(
            Row.Builder()
                .setTitle("★ ${p.name}")
                .setOnClickListener { choose(p.name, p.lat, p.lng) }
                .build())
      }
    } else if (search == null || search.query != query) {
      // A result for an older query counts as not yet arrived, so stale results never appear under
      // new text.
      builder.setLoading(true)
      return builder.build()
    } else {
      if (search.results.isEmpty())
          list.setNoItemsMessage(search.error ?: "Nichts gefunden")
      for (r in search.results) {
        val row = Row.Builder().setTitle(r.name).setOnClickListener { choose(r.name, r.lat, r.lng) }
        if (r.label.isNotEmpty() && r.label != r.name) row.addText(r.label)
        list.addItem(row.build())
      }
    }
    builder.setItemList(list.build())
    return builder.build()
  }

  /** Entprellt die Suche über den Handler (500 ms, sofort beim Absenden). */
  private fun schedule(text: String, now: Boolean = false) {
    // query is set before invalidate() so the rebuilt template already checks the new text for the
    // two-character and loading cases.
    query = text
    pending?.let { handler.removeCallbacks(it) }
    val r = Runnable {
      CarBridge.emitAction(mapOf("type" to "search", "query" to text))
    }
    pending = r
    if (now) r.run() else handler.postDelayed(r, 500)
    invalidate()
  }

  private fun choose(name: String, lat: Double, lng: Double) {
    CarBridge.emitAction(mapOf("type" to "destination", "name" to name, "lat" to lat, "lng" to lng))
    CarToast.makeText(carContext, "Neues Ziel für alle: $name", CarToast.LENGTH_LONG).show()
    screenManager.popToRoot()
  }
}
