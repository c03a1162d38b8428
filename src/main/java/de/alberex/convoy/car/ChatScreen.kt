/*
 * Shows the chat messages as a car list, newest on top, with a "Schreiben" action that pushes
 * WriteScreen. The LiveScreen base rebuilds the list only when key() changes.
 */
package de.alberex.convoy.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

/** Chat-Liste (neueste zuerst) mit "Schreiben"-Aktion. */
class ChatScreen(carContext: CarContext) : LiveScreen(carContext) {

  /**
   * Only the id of the last message counts, and an empty chat gives the empty string. A new
   * message with a new id triggers a redraw, but changes to older messages alone do not.
   */
  override fun key() = CarBridge.state.chat.lastOrNull()?.id ?: ""

  override fun onGetTemplate(): Template {
    val chat = CarBridge.state.chat
    val list = ItemList.Builder()
    if (chat.isEmpty()) list.addItem(Row.Builder().setTitle("Noch keine Nachrichten").build())

    // asReversed walks the stored list from its end, so the last stored message is listed first.
    for (m in chat.asReversed()) {
      val row = Row.Builder().setTitle(m.from)
      if (m.kind == "quick") {
        row.addText(m.text)
        row.setImage(icon(R.drawable.car_ic_message))
      } else {
        row.addText(m.text)
      }
      list.addItem(row.build())
    }

    return ListTemplate.Builder()
        .setTitle("Chat")
        .setHeaderAction(Action.BACK)
        .setActionStrip(
            ActionStrip.Builder()
                .addAction(
                    Action.Builder()
                        .setTitle("Schreiben")
                        .setOnClickListener { screenManager.push(WriteScreen(carContext)) }
                        .build())
                .build())
        .setSingleList(list.build())
        .build()
  }
}
