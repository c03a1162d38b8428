package de.alberex.convoy.car

import org.json.JSONObject

/**
 * Equality compares all seven fields, so two looks match only when every setting matches.
 */
data class CarLook(
    val stripes: String = "none",
    val stripeColor: String = "#F2F2F2",
    val spoiler: String = "none",
    /** Underglow color, null when not set. */
    val underglow: String? = null,
    val lights: String = "#FFF3D1",
    /** Window tint. */
    val tint: String = "none",
    /** Body kit preset. */
    val bodykit: String = "none",
) {
    companion object {
        /** Reads a look from JSON; missing fields and a null object fall back to the defaults. */
        fun parse(o: JSONObject?): CarLook {
            if (o == null) return CarLook()
            // These fallbacks repeat the constructor defaults, so keep both in step or parsed and
            // default looks differ.
            return CarLook(
                stripes = o.optString("stripes", "none"),
                stripeColor = o.optString("stripeColor", "#F2F2F2"),
                spoiler = o.optString("spoiler", "none"),
                underglow = o.optStringOrNull("underglow"),
                lights = o.optString("lights", "#FFF3D1"),
                tint = o.optString("tint", "none"),
                bodykit = o.optString("bodykit", "none"),
            )
        }
    }
}
