/*
 * Maps icon names to code points of the Material Design Icons font and turns them into strings
 * that text drawn in that font shows as the matching symbol. The table is private and fixed, so
 * glyph is the only way in. A name that is not in the table still yields a drawable character
 * instead of failing.
 */
package de.alberex.convoy.car

/**
 * Hält an EINER Stelle fest, welche Material-Design-Icons-Zeichen hinter den
 * Symbolnamen stecken.
 */
object Mdi {

    // name -> Unicode-Codepoint
    private val glyphs: Map<String, Int> = mapOf(
        "account-plus" to 0xF0014,
        "check" to 0xF012C,
        "menu-right" to 0xF035F,
        "chevron-up" to 0xF0143,
        "chevron-down" to 0xF0140,
        "microphone" to 0xF036C,
        "send" to 0xF048A,
        "alert-circle-outline" to 0xF05D6,
        "message-flash-outline" to 0xF15AA,
        "crosshairs-gps" to 0xF01A4,
        "fit-to-screen-outline" to 0xF18F5,
        "plus" to 0xF0415,
        "minus" to 0xF0374,
        "access-point" to 0xF0003,
        "radio-handheld" to 0xF043A,
        "gas-station" to 0xF0298,
        "coffee" to 0xF0176,
        "timer-sand" to 0xF051F,
        "map-marker-question" to 0xF0F07,
        "thumb-up" to 0xF0513,
        "message-text" to 0xF0369,
        "chat-outline" to 0xF0EDE,
        "flag-checkered" to 0xF023C,
        "navigation-variant" to 0xF18F0,
        "arrow-up" to 0xF005D,
        "arrow-top-left" to 0xF005B,
        "arrow-left-top" to 0xF17A7,
        "arrow-left-bottom" to 0xF17A5,
        "arrow-top-right" to 0xF005C,
        "arrow-right-top" to 0xF17AB,
        "arrow-right-bottom" to 0xF17A9,
        "arrow-u-down-left" to 0xF17AD,
        "call-merge" to 0xF00F8,
        "rotate-left" to 0xF0465,
        "ferry" to 0xF0213,
        "map-marker-radius" to 0xF0352,
        "map-marker-path" to 0xF0D20,
        "map-search-outline" to 0xF0985,
        "volume-high" to 0xF057E,
        "volume-off" to 0xF0581,
        "close" to 0xF0156,
        "close-circle-outline" to 0xF015A,
        "arrow-left" to 0xF004D,
        "account-group" to 0xF0849,
        "map-marker-off" to 0xF0351,
        "wifi-off" to 0xF05AA,
        "menu" to 0xF035C,
        "magnify" to 0xF0349
    )

    /** Liefert den Schrift-Text für das Symbol oder ein Ersatzzeichen, falls unbekannt. */
    fun glyph(name: String): String {
        // The lookup uses the exact string, so a misspelled name or one with different case is not
        // an error. It silently falls back to the code 0xF0026.
        val code = glyphs[name] ?: 0xF0026 // Ersatzzeichen für unbekannte Namen
        // Every code in the table and the fallback is above 0xFFFF, so toChars returns a surrogate
        // pair. The resulting String therefore has length 2, not 1.
        return String(Character.toChars(code))
    }
}
