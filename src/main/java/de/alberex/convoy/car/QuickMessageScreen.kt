/*
 * Builds the quick-message screen. The first row opens the chat and previews the newest message. A
 * fixed list of canned messages follows, and each one is sent with a single tap. Sending emits a
 * "quick" action carrying the message kind through CarBridge, confirms it with a toast and pops
 * the screen.
 */
package de.alberex.convoy.car

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat

/**
 * Oben der Weg in den Chat mit der letzten Nachricht, darunter die Schnellnachrichten
 * als große Zeilen.
 */
class QuickMessageScreen(carContext: CarContext) : Screen(carContext) {

    override fun onGetTemplate(): Template {
        val list = ItemList.Builder()

        // Oben die letzte Chat-Nachricht.
        val lastChat = CarBridge.state.chat.lastOrNull()
        list.addItem(
            Row.Builder()
                .setTitle("Chat öffnen")
                .addText(lastChat?.let { "Zuletzt: ${it.from} – ${it.text}" } ?: "Noch keine Nachrichten")
                .setImage(icon(R.drawable.car_ic_chat))
                .setBrowsable(true)
                .setOnClickListener { screenManager.push(ChatScreen(carContext)) }
                .build()
        )

        // Each pair is destructured into kind and label. The kind is the key sent in the action
        // and used to pick the icon via MainScreen.noticeIcon, while the label is shown in the row
        // and the toast.
        messages.forEach { (kind, label) ->
            list.addItem(
                Row.Builder()
                    .setTitle(label)
                    .setImage(icon(MainScreen.noticeIcon(kind)))
                    .setOnClickListener {
                        // Only the kind goes into the action. The toast is shown right after
                        // emitting, without waiting for any reply from the bridge.
                        CarBridge.emitAction(mapOf("type" to "quick", "kind" to kind))
                        CarToast.makeText(carContext, "An alle geschickt: $label", CarToast.LENGTH_SHORT).show()
                        screenManager.pop()
                    }
                    .build()
            )
        }

        return ListTemplate.Builder()
            .setTitle("Nachrichten")
            .setHeaderAction(Action.BACK)
            .setSingleList(list.build())
            .build()
    }

    private fun icon(resId: Int) = CarIcon.Builder(
        IconCompat.createWithResource(carContext, resId)
    ).build()

    /**
     * The list is kept in the companion so its order directly fixes the order of the rows below
     * the chat row.
     */
    companion object {
        val messages = listOf(
            "fuel" to "Tankstopp",
            "pause" to "Pause",
            "wait" to "Wartet kurz",
            "lost" to "Hab mich verfahren",
            "ok" to "Alles gut"
        )
    }
}
