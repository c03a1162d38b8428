/*
 * Lets the driver type a free message to everyone. The screen prefers a sign-in template whose
 * text input doubles as a message field. If building that template throws, a search template is
 * used instead. Both paths end in send, which trims the text, rejects empty input with a toast,
 * and otherwise emits a "chat" action and pops the screen.
 */
package de.alberex.convoy.car

import android.util.Log

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.InputCallback
import androidx.car.app.model.ParkedOnlyOnClickListener
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.model.signin.InputSignInMethod
import androidx.car.app.model.signin.SignInTemplate

/**
 * Freie Nachricht an alle – über ein Texteingabefeld; lässt sich das nicht bauen,
 * dient eine einfache SearchTemplate als Ersatz.
 */
class WriteScreen(carContext: CarContext) : Screen(carContext) {

    /**
     * Holds the latest typed text. It is fed by onInputTextChanged, read by the Senden button, and
     * used as the default value, so the text survives a template rebuild.
     */
    private var current = ""

    private fun send(raw: String) {
        // Trimming first means input made only of spaces counts as empty. In that case the screen
        // stays open and only shows the hint toast.
        val text = raw.trim()
        if (text.isEmpty()) {
            CarToast.makeText(carContext, "Erst etwas schreiben", CarToast.LENGTH_SHORT).show()
            return
        }
        CarBridge.emitAction(mapOf("type" to "chat", "text" to text))
        CarToast.makeText(carContext, "An alle geschickt", CarToast.LENGTH_SHORT).show()
        screenManager.pop()
    }

    override fun onGetTemplate(): Template {
        // Bevorzugt: SignInTemplate mit InputSignInMethod als Textfeld. Falls das nicht
        // klappt, fällt die App auf eine minimale Suchansicht zurück.
        return try {
            // Only exceptions thrown while building the input template are caught here. These are
            // logged and replaced by the search fallback.
            inputTemplate()
        } catch (e: Exception) {
            Log.w("ConvoyCar", "Eingabefeld nicht möglich", e)
            searchFallback()
        }
    }

    private fun inputTemplate(): Template {
        val inputMethod = InputSignInMethod.Builder(object : InputCallback {
            override fun onInputTextChanged(text: String) {
                current = text
            }

            override fun onInputSubmitted(text: String) {
                // Submitting from the keyboard sends the text passed by the callback directly, not
                // the stored current value.
                send(text)
            }
        })
            .setHint("Nachricht schreiben …")
            .setDefaultValue(current)
            .setKeyboardType(InputSignInMethod.KEYBOARD_DEFAULT)
            .setShowKeyboardByDefault(true)
            .build()

        return SignInTemplate.Builder(inputMethod)
            .setTitle("Nachricht an alle")
            .setHeaderAction(Action.BACK)
            .addAction(
                Action.Builder()
                    .setTitle("Senden")
                    .setOnClickListener(ParkedOnlyOnClickListener.create { send(current) })
                    .build()
            )
            .build()
    }

    /** Minimale Suchansicht als Ersatz für das Eingabefeld. */
    private fun searchFallback(): Template {
        // The fallback only reacts to submission and never updates current. Text typed here is not
        // kept across rebuilds.
        return SearchTemplate.Builder(object : SearchTemplate.SearchCallback {
            override fun onSearchSubmitted(searchText: String) = send(searchText)
        })
            .setHeaderAction(Action.BACK)
            .setSearchHint("Nachricht an alle")
            .setShowKeyboardByDefault(true)
            .build()
    }
}
