/*
 * Builds the main car menu as a list whose rows depend on a snapshot of CarBridge.state. Convoy,
 * chat and destination rows need a convoy name, and navigation rows need a nav state. The actions
 * do not change the state here: they send maps through CarBridge.emitAction and mostly pop back
 * afterwards. The screen registers no listener, so its rows are rebuilt only when the host asks
 * for a new template.
 */
package de.alberex.convoy.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat

/**
 * Das Hauptmenü – Chat, Convoy, Navi, Ansagen und Zielwahl, je nach Zustand.
 */
class MenuScreen(
    carContext: CarContext,
    private val renderer: MapRenderer
) : Screen(carContext) {

    override fun onGetTemplate(): Template {
        val state = CarBridge.state
        val list = ItemList.Builder()

        // A non-null convoyName is the test for being in a convoy, here and in the checks below.
        // As a result, the chat and convoy rows and the "Kein Convoy aktiv" hint never appear
        // together.
        if (state.convoyName != null) {
            val lastChat = state.chat.lastOrNull()
            // Shows the newest chat entry as "from: text", or a placeholder while the chat is
            // empty.
            val chatText = lastChat?.let { "${it.from}: ${it.text}" } ?: "Noch keine Nachrichten"
            list.addItem(
                Row.Builder()
                    .setTitle("Chat")
                    .addText(chatText)
                    .setImage(icon(R.drawable.car_ic_chat))
                    .setBrowsable(true)
                    .setOnClickListener { screenManager.push(ChatScreen(carContext)) }
                    .build()
            )
            list.addItem(
                Row.Builder()
                    .setTitle("Convoy")
                    .addText("${state.members.size} Autos – wer fährt wo")
                    .setImage(icon(R.drawable.car_ic_group))
                    .setBrowsable(true)
                    .setOnClickListener { screenManager.push(MembersScreen(carContext, renderer)) }
                    .build()
            )
        }

        // The nav snapshot is read once per build, and the click handlers close over it. The
        // toggle therefore sends the opposite of the state the row displayed, and the label
        // matches what the click requests.
        val nav = state.nav
        if (nav != null) {
            list.addItem(
                Row.Builder()
                    .setTitle(if (nav.active) "Navi beenden" else "Navi starten")
                    .setImage(icon(if (nav.active) R.drawable.car_ic_stop else R.drawable.car_ic_navigation))
                    .setOnClickListener {
                        // The renderer is recentred only when navigation is being started, not
                        // when it is stopped.
                        if (!nav.active) renderer.recenter()
                        // The action carries the desired on/off value rather than a bare toggle.
                        CarBridge.emitAction(
                            mapOf("type" to "nav", "active" to !nav.active)
                        )
                        screenManager.pop()
                    }
                    .build()
            )
            // The voice row exists only while navigation is active. Its action map carries no
            // target value, unlike the nav action above.
            if (nav.active) {
                list.addItem(
                    Row.Builder()
                        .setTitle(if (nav.voice) "Ansagen aus" else "Ansagen an")
                        .setImage(icon(R.drawable.car_ic_radio))
                        .setOnClickListener {
                            CarBridge.emitAction(mapOf("type" to "voice"))
                            screenManager.pop()
                        }
                        .build()
                )
            }
        }

        // The destination row needs both an active convoy and permission to set a destination.
        if (state.convoyName != null && state.canSetDestination) {
            list.addItem(
                Row.Builder()
                    .setTitle(if (state.hasDestination) "Anderes Ziel" else "Ziel suchen")
                    .setImage(icon(R.drawable.car_ic_flag))
                    .setBrowsable(true)
                    .setOnClickListener { screenManager.push(DestinationScreen(carContext)) }
                    .build()
            )
        }

        if (state.convoyName == null) {
            list.addItem(
                Row.Builder()
                    .setTitle("Kein Convoy aktiv")
                    .addText("Starte oder tritt einem Convoy auf dem Handy bei – am besten vor der Fahrt.")
                    .build()
            )
        }

        return ListTemplate.Builder()
            .setTitle("Convoy")
            .setHeaderAction(Action.BACK)
            .setSingleList(list.build())
            .build()
    }

    private fun icon(resId: Int): CarIcon = CarIcon.Builder(
        IconCompat.createWithResource(carContext, resId)
    ).build()
}
