/*
 * Builds the in-car palette and map settings from a JSON object. Each palette key is read through
 * the nested helper c, which passes any string it finds through rgba, while the numeric knobs and
 * the glow flag use org.json defaults. rgba rewrites an rgb(...) or rgba(...) string as #AARRGGBB
 * and returns any other string unchanged. Every fallback comes from a freshly built default
 * CarTheme, so the constructor defaults are the one source of fallback values.
 */
package de.alberex.convoy.car

import org.json.JSONObject

/**
 * Design tokens projected onto the Car App Library surfaces, plus the in-car map tuning
 * (marker size, follow pitch, …). [parse] coerces `rgba(...)` to the `#AARRGGBB` form and
 * falls back to the dark default for anything missing.
 */
data class CarTheme(
    val racing: Boolean = true,
    // ── dark palette defaults ──────────────────────────────────────────────────────────────
    val accent: String = "#FF2D2D",
    val accent2: String = "#FF8A00",
    val onAccent: String = "#FFFFFF",
    val route: String = "#00E5FF",
    val overlay: String = "#F015161A",
    val surface: String = "#15161A",
    val surfaceRaised: String = "#1C1D22",
    val border: String = "#2A2C33",
    val text: String = "#F5F5F5",
    val textSecondary: String = "#C4C8CF",
    val textMuted: String = "#8A8F98",
    val success: String = "#3CFF7A",
    val warning: String = "#FFD60A",
    val danger: String = "#FF2D2D",
    val labelBackground: String = "#15161A",
    val labelText: String = "#F5F5F5",
    // ── tunable map/marker knobs ───────────────────────────────────────────────────────────
    val markerSize: Double = 54.0,
    val followPitch: Double = 50.0,
    val routeWidth: Double = 5.0,
    val routeGlow: Boolean = true,
) {
    companion object {
        /**
         * Matches rgb( or rgba( anywhere in the string and captures everything up to the first
         * closing parenthesis.
         */
        private val RGBA = Regex("rgba?\\(([^)]+)\\)")

        fun parse(o: JSONObject?): CarTheme {
            // A null object gives all defaults, including racing = true, but a non-null object
            // whose "mode" is not exactly "racing" gives racing = false.
            if (o == null) return CarTheme()
            val defaults = CarTheme()
            // Color for the key, converted from rgba(...) if needed, else the fallback.
            fun c(key: String, fallback: String): String =
                o.optStringOrNull(key)?.let { rgba(it) } ?: fallback
            // optDouble and optBoolean return the given default when the key is missing or cannot
            // be read as that type.
            return CarTheme(
                racing = o.optString("mode") == "racing",
                accent = c("accent", defaults.accent),
                accent2 = c("accent2", defaults.accent2),
                onAccent = c("onAccent", defaults.onAccent),
                route = c("route", defaults.route),
                overlay = c("overlay", defaults.overlay),
                surface = c("surface", defaults.surface),
                surfaceRaised = c("surfaceRaised", defaults.surfaceRaised),
                border = c("border", defaults.border),
                text = c("text", defaults.text),
                textSecondary = c("textSecondary", defaults.textSecondary),
                textMuted = c("textMuted", defaults.textMuted),
                success = c("success", defaults.success),
                warning = c("warning", defaults.warning),
                danger = c("danger", defaults.danger),
                labelBackground = c("labelBackground", defaults.labelBackground),
                labelText = c("labelText", defaults.labelText),
                markerSize = o.optDouble("markerSize", defaults.markerSize),
                followPitch = o.optDouble("followPitch", defaults.followPitch),
                routeWidth = o.optDouble("routeWidth", defaults.routeWidth),
                routeGlow = o.optBoolean("routeGlow", defaults.routeGlow),
            )
        }

        fun rgba(v: String): String {
            val m = RGBA.find(v) ?: return v
            // Channels are split on commas and trimmed, so "rgba(255, 0, 0, 0.5)" gives [255, 0,
            // 0, 0.5].
            val parts = m.groupValues[1].split(",").map { it.trim() }
            // A missing or non-integer channel becomes 0.
            fun c(i: Int) = parts.getOrNull(i)?.toIntOrNull() ?: 0
            // Without a fourth part the colour is fully opaque, so rgb(...) input gets alpha 1.0.
            val a = parts.getOrNull(3)?.toDoubleOrNull() ?: 1.0
            // Alpha is scaled and truncated: 0.5 becomes 127, and values above 1 clamp to 255.
            val ai = (a * 255).toInt().coerceIn(0, 255)
            // Alpha is written first, so the example becomes #7FFF0000.
            return "#%02X%02X%02X%02X".format(ai, c(0), c(1), c(2))
        }
    }
}
