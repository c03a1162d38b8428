/*
 * Builds the car screen that lists the other convoy members, plus rows for the map overview and
 * for choosing a destination. Each build reads a snapshot of CarBridge.state. A listener
 * registered with CarBridge for the lifetime of the screen calls invalidate, which makes the host
 * ask onGetTemplate again. The listener only does this when a coarse key of the member data
 * changes, so small position updates do not rebuild the list. Member colours become small bitmap
 * dots, drawn fresh on each build.
 */
package de.alberex.convoy.car

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Die Liste der Mitfahrenden mit Farbe, Abstand und Status, dazu der Karten-Überblick
 * und die Zielwahl.
 */
class MembersScreen(
    carContext: CarContext,
    private val renderer: MapRenderer
) : Screen(carContext) {

    /**
     * Key of the member data last seen by the listener, compared on each bridge update to decide
     * whether a redraw is needed.
     */
    private var lastKey = ""

    // Neu zeichnen nur, wenn sich Mitglieder, Lage oder Abstand (in 200-m-Schritten) ändern.
    private val listener: () -> Unit = {
        val key = CarBridge.state.members.joinToString {
            // Per member the key joins id, relation, lagging and the distance in 200 m buckets.
            // For example, 450 m gives 2 and 599 m also gives 2, so no redraw happens, while 600 m
            // gives 3 and triggers one. A null distance counts as bucket 0.
            it.id + it.relation + it.lagging + (it.distanceM ?: 0.0).toInt() / 200
        }
        if (key != lastKey) {
            // The new key is stored before invalidate, so further updates with the same data are
            // ignored until something in the key changes.
            lastKey = key
            invalidate()
        }
    }

    /**
     * The same lambda instance is added in onCreate and removed in onDestroy. That is why it is
     * kept in a val: a new lambda would not match on removal, and the bridge would keep calling a
     * destroyed screen.
     */
    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                CarBridge.addListener(listener)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                CarBridge.removeListener(listener)
            }
        })
    }

    override fun onGetTemplate(): Template {
        val state = CarBridge.state
        val list = ItemList.Builder()

        // Karten-Befehle oben.
        list.addItem(
            Row.Builder()
                .setTitle("Alle auf der Karte zeigen")
                .setImage(icon(R.drawable.car_ic_fit))
                .setOnClickListener {
                    // Switches the renderer to the overview and then leaves the list by popping
                    // this screen.
                    renderer.overview()
                    screenManager.pop()
                }
                .build()
        )
        // The destination row appears only when state allows setting one. Its title depends on
        // whether a destination already exists.
        if (state.canSetDestination) {
            list.addItem(
                Row.Builder()
                    .setTitle(if (state.hasDestination) "Anderes Ziel wählen" else "Ziel suchen")
                    .setImage(icon(R.drawable.car_ic_flag))
                    .setOnClickListener { screenManager.push(DestinationScreen(carContext)) }
                    .build()
            )
        }

        // The user's own entry is filtered out. If no one else is left, a row without a click
        // action explains that instead of showing an empty list.
        val others = state.members.filter { !it.me }
        if (others.isEmpty()) {
            list.addItem(
                Row.Builder()
                    .setTitle("Noch niemand außer dir dabei")
                    .build()
            )
        }
        // Only the first four other members, in the order of state.members, get a row. Any further
        // members are not shown.
        others.take(4).forEach { m ->
            val sub = when {
                // The order of the branches matters. A missing latitude wins over the relation, so
                // a member ahead with a paused location shows the pause text. Any relation other
                // than "ahead" or "behind" uses the plain distance text.
                m.lat == null -> "Standort pausiert"
                m.relation == "ahead" -> MapRenderer.formatDistance(m.distanceM) + " vor dir"
                m.relation == "behind" -> MapRenderer.formatDistance(m.distanceM) + " hinter dir"
                else -> MapRenderer.formatDistance(m.distanceM) + " entfernt"
            }
            val leader = if (m.leader) "🏁 " else ""
            val row = Row.Builder()
                .setTitle(leader + m.name)
                .addText(if (m.lagging) "$sub · abgehängt" else sub)
                .setImage(CarIcon.Builder(IconCompat.createWithBitmap(dot(m.color))).build())
                .build()
            list.addItem(row)
        }

        return ListTemplate.Builder()
            .setTitle(state.convoyName ?: "Convoy")
            .setHeaderAction(Action.BACK)
            .setSingleList(list.build())
            .build()
    }

    private fun icon(resId: Int) = CarIcon.Builder(
        IconCompat.createWithResource(carContext, resId)
    ).build()

    /** Farbiger Punkt als Bild; unlesbare Farben werden grau. */
    private fun dot(hex: String): Bitmap {
        val size = 64
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // An unparseable string makes parseColor throw, which falls back to opaque grey.
        paint.color = try { Color.parseColor(hex) } catch (e: Exception) { Color.GRAY }
        val canvas = Canvas(bmp)
        // With a 64 px bitmap the circle is centred at 32/32 with radius 32 − 4 = 28. This leaves
        // a 4 px transparent rim, and anti-aliasing smooths the edge.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 4, paint)
        return bmp
    }
}
