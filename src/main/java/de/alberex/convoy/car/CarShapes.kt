/*
 * Builds GeoJSON features that draw one convoy member as a top-down, extruded toy car on a map.
 * `add` picks body proportions, turns the on-screen length into meters for the current zoom and
 * gets a projector from `frame`. Each part is laid out in car units (fractions of the length, +x
 * right, +y forward) by `rect`, `carOutline` or `chamfered`, then projected to lng/lat. `addPart`
 * appends it to the caller's shapes array as a Polygon carrying id, part, color, base, height and
 * opacity, and one Point per member goes to the centers array for the glow.
 */
package de.alberex.convoy.car

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object CarShapes {
    /** Grau für veraltete Mitglieder. */
    private const val STALE_COLOR = "#7A7F87"

    /** Eine Pose: Position + Blickrichtung. */
    class Pose(val lat: Double, val lng: Double, val heading: Double)

    /**
     * Je Karosserieform: Breite, Eckenfaktor der Front, Dachbeginn und Dachende
     * (alles in Anteilen der Fahrzeuglänge).
     */
    private class Body(val width: Double, val corner: Double, val roofStart: Double, val roofEnd: Double)

    /**
     * Entries are looked up by `CarMember.body`. Widths and corners are fractions of the length,
     * so sedan width 0.40 / 0.9 ≈ 0.444.
     */
    private val BODY = mapOf(
        "compact" to Body(0.48 / 0.9, 0.15 / 0.9, 0.36, 0.80),
        "sedan" to Body(0.40 / 0.9, 0.125 / 0.9, 0.38, 0.74),
        "wagon" to Body(0.43243243243243246, 0.12162162162162163, 0.36, 0.88),
        "suv" to Body(0.45 / 0.9, 0.0875 / 0.9, 0.34, 0.86),
        "coupe" to Body(0.40 / 0.85, 0.15 / 0.85, 0.42, 0.70),
    )

    /**
     * Meter pro MapLibre-Point bei gegebener Breite und Zoomstufe
     * (Erdumfang / (512 * 2^zoom), skaliert mit cos(Breite)).
     */
    fun metersPerPoint(lat: Double, zoom: Double): Double =
        cos(Math.toRadians(lat)) * 40_075_016.686 / (512 * 2.0.pow(zoom))

    /**
     * Ein Mitglied als Bündel von Polygonen (Räder, Karosserie, Anbauteile,
     * Leuchten, Streifen, Kabine, Dach, Spoiler) in [shapes] sowie ein
     * Mittelpunkt mit Unterboden-Glühen in [centers]. Die Fahrzeuglänge ergibt
     * sich aus [lengthPoints] bei der gegebenen Zoomstufe.
     */
    fun add(m: CarMember, pose: Pose, zoom: Double, lengthPoints: Double, shapes: JSONArray, centers: JSONArray) {
        /**
         * An unknown or missing body key falls back to sedan proportions instead of failing.
         */
        val b = BODY[m.body] ?: BODY.getValue("sedan")
        /**
         * Keeps the car a fixed size on screen: 40 points at zoom 17 on the equator gives 40 ×
         * ~0.597 ≈ 23.9 m.
         */
        val len = lengthPoints * metersPerPoint(pose.lat, zoom)
        val stale = m.stale
        /**
         * Stale members are drawn grey at 0.6 opacity, and every optional decoration below is
         * skipped for them.
         */
        val paint = if (stale) STALE_COLOR else m.paint
        val opacity = if (stale) 0.6 else 1.0
        val look = m.look
        val place = frame(pose.lat, pose.lng, pose.heading, len)
        val w = b.width
        /**
         * Heights are meters and feed the extrusion, so the model scales with the same length as
         * the outline.
         */
        val h = len * 0.20 // Karosseriehöhe (m)
        val flare = !stale && look.bodykit == "wide"

        // Räder (mit Breitbau weiter außen)
        val rw = 0.17; val rlen = 0.06
        val rh = len * 0.13
        /**
         * One pair of wheels sits 0.31 of the length ahead of the center and one pair the same
         * distance behind. Each pair gets a left and a right wheel.
         */
        for (cy in doubleArrayOf(0.31, -0.31)) {
            val ext = if (flare) 0.06 else 0.035
            // The wheel reaches from ext outside the body edge to rlen inside it. For a sedan (w ≈
            // 0.444) the left wheel spans x = -0.257 to -0.162.
            addPart(shapes, m, opacity, "wheel", rect(place, -w / 2 - ext, cy - rw / 2, -w / 2 + rlen, cy + rw / 2), "#14161A", 0.0, rh)
            addPart(shapes, m, opacity, "wheel", rect(place, w / 2 - rlen, cy - rw / 2, w / 2 + ext, cy + rw / 2), "#14161A", 0.0, rh)
        }

        // Karosserie
        addPart(shapes, m, opacity, "body", carOutline(w, b.corner).map { place(it) }, paint, 0.0, h)

        /**
         * Flares are 0.8 of the body height, so they show as arches beside the body without
         * reaching its top.
         */
        if (flare) // Kotflügelverbreiterung
            for (cy in doubleArrayOf(0.31, -0.31)) {
                addPart(shapes, m, opacity, "flare", rect(place, -w / 2 - 0.045, cy - 0.11, -w / 2 + 0.040, cy + 0.11), paint, 0.0, h * 0.8)
                addPart(shapes, m, opacity, "flare", rect(place, w / 2 - 0.040, cy - 0.11, w / 2 + 0.045, cy + 0.11), paint, 0.0, h * 0.8)
            }

        /**
         * The splitter reaches past the nose at y = 0.5, to 0.525. The sills run along both sides
         * over the middle 0.4 of the length.
         */
        if (!stale && look.bodykit == "sport") { // Aero-Kit
            addPart(shapes, m, opacity, "kit", rect(place, -w * 0.42, 0.49, w * 0.42, 0.525), "#111111", 0.0, h * 0.35) // Frontsplitter
            addPart(shapes, m, opacity, "kit", rect(place, -w / 2 - 0.012, -0.20, -w / 2 + 0.020, 0.20), "#111111", 0.0, h * 0.3) // linker Schweller
            addPart(shapes, m, opacity, "kit", rect(place, w / 2 - 0.020, -0.20, w / 2 + 0.012, 0.20), "#111111", 0.0, h * 0.3) // rechter Schweller
        }

        // Leuchten ragen knapp über die Karosserie
        val lh = h + len * 0.006
        val lampColor = if (stale) STALE_COLOR else look.lights
        val tailColor = if (stale) STALE_COLOR else "#E3241B"
        /**
         * Headlights sit just behind the nose, between 0.43 and 0.475. Tail lights sit between
         * -0.485 and -0.45.
         */
        addPart(shapes, m, opacity, "light", rect(place, -w * 0.42, 0.43, -w * 0.20, 0.475), lampColor, 0.0, lh) // Scheinwerfer
        addPart(shapes, m, opacity, "light", rect(place, w * 0.20, 0.43, w * 0.42, 0.475), lampColor, 0.0, lh)
        addPart(shapes, m, opacity, "light", rect(place, -w * 0.44, -0.485, -w * 0.22, -0.450), tailColor, 0.0, lh) // Rücklichter
        addPart(shapes, m, opacity, "light", rect(place, w * 0.22, -0.485, w * 0.44, -0.450), tailColor, 0.0, lh)
        if (!stale && look.stripes != "none") { // Renn-/Zierstreifen auf der Haube
            val sl = h + len * 0.004 // unter den Leuchten und über der Karosserie
            // A stripe value other than center, side or twin matches no branch and draws nothing.
            when (look.stripes) {
                "center" -> addPart(shapes, m, opacity, "stripe", rect(place, -0.042, -0.49, 0.042, 0.49), look.stripeColor, 0.0, sl)
                "side" -> {
                    addPart(shapes, m, opacity, "stripe", rect(place, -w / 2 + 0.030, -0.32, -w / 2 + 0.065, 0.32), look.stripeColor, 0.0, sl)
                    addPart(shapes, m, opacity, "stripe", rect(place, w / 2 - 0.065, -0.32, w / 2 - 0.030, 0.32), look.stripeColor, 0.0, sl)
                }
                "twin" -> {
                    addPart(shapes, m, opacity, "stripe", rect(place, -0.070, -0.49, -0.028, 0.49), look.stripeColor, 0.0, sl)
                    addPart(shapes, m, opacity, "stripe", rect(place, 0.028, -0.49, 0.070, 0.49), look.stripeColor, 0.0, sl)
                }
            }
        }
        /**
         * Converts roof positions measured from the nose into y coordinates. For a sedan,
         * roofStart 0.38 gives cabinS = 0.18 and roofEnd 0.74 gives cabinE = -0.26.
         */
        val cabinS = 0.5 - b.roofStart + 0.06
        val cabinE = 0.5 - b.roofEnd - 0.02
        /**
         * The glass cabin tapers from 0.86w at the front to 0.82w at the back. At 0.3 of the
         * length it rises above the body's 0.2.
         */
        addPart(shapes, m, opacity, "cabin", chamfered(0.86 * w, 0.82 * w, cabinS, cabinE, 0.05).map { place(it) },
                if (stale) "#151A22" else tintColor(look.tint), 0.0, len * 0.3)
        /**
         * Inset 0.10 from the cabin front and 0.05 from its back (sedan: 0.08 to -0.21). At 0.31
         * of the length it sits just above the glass.
         */
        addPart(shapes, m, opacity, "roof", chamfered(0.70 * w, 0.70 * w, cabinS - 0.10, cabinE + 0.05, 0.04).map { place(it) },
                paint, 0.0, len * 0.31) // Dachhaut: schmal genug für freie Scheibenstreifen

        if (!stale && look.spoiler != "none") { // Heckspoiler
            // Any other spoiler value takes the else branches, so it is treated like a lip, which
            // is 0.08 narrower than the body.
            val extent = when (look.spoiler) { "gt" -> 0.14; "wing" -> 0.06; else -> -0.08 }
            val bh = when (look.spoiler) { "gt" -> 0.07; "wing" -> 0.05; else -> 0.03 }
            val lenScale = when (look.spoiler) { "lip" -> 1.0; "gt" -> 1.6; else -> 1.35 }
            // The spoiler is a raised slab from h·(lenScale − 0.15) up to h·lenScale. For gt that
            // is 1.45h to 1.6h, and it is w + 0.14 wide.
            addPart(shapes, m, opacity, "spoiler", rect(place, -w / 2 - extent / 2, -0.5, w / 2 + extent / 2, -0.5 + bh), if (look.spoiler == "wing") paint else "#111111", h * (lenScale - 0.15), h * lenScale)
        }

        // Unterboden-Glühen; ein eigenes Underglow leuchtet stärker als die Mitgliedsfarbe
        val glow = look.underglow ?: m.glow
        /**
         * Glow opacity is 0 when stale or without any glow, 0.8 for the look's own underglow and
         * 0.55 for the member glow. Coordinates are in GeoJSON lng, lat order.
         */
        centers.put(JSONObject().put("type", "Feature")
            .put("properties", JSONObject().put("id", m.id).put("color", glow ?: paint).put("glowOpacity",
                if (stale || glow == null) 0.0 else if (look.underglow != null) 0.8 else 0.55).put("opacity", opacity))
            .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(pose.lng).put(pose.lat))))
    }

    /**
     * Each part becomes its own feature. The ring must already be closed with its first point
     * repeated; rect, carOutline and chamfered all do this.
     */
    private fun addPart(array: JSONArray, m: CarMember, opacity: Double, part: String, ring: List<DoubleArray>, color: String, base: Double, height: Double) {
        val coords = JSONArray()
        for (p in ring) coords.put(JSONArray().put(p[0]).put(p[1]))
        array.put(JSONObject().put("type", "Feature")
            .put("properties", JSONObject().put("id", m.id).put("part", part).put("color", color)
                .put("base", base).put("height", height).put("opacity", opacity))
            .put("geometry", JSONObject().put("type", "Polygon")
                .put("coordinates", JSONArray().put(coords))))
    }

    private fun rect(project: (DoubleArray) -> DoubleArray, x1: Double, y1: Double, x2: Double, y2: Double): List<DoubleArray> =
        listOf(doubleArrayOf(x1, y1), doubleArrayOf(x2, y1), doubleArrayOf(x2, y2), doubleArrayOf(x1, y2), doubleArrayOf(x1, y1)).map { project(it) }

    /**
     * Unknown tint values get the default glass color.
     */
    private fun tintColor(t: String): String = when (t) { "dark" -> "#020304"; "light" -> "#0B1016"; else -> "#1B2633" }

    /**
     * Projektor von Fahrzeugkoordinaten (Anteile der Länge, +y = vorn) nach
     * lng/lat, gedreht um die Fahrtrichtung.
     */
    private fun frame(lat: Double, lng: Double, headingDeg: Double, lengthM: Double): (DoubleArray) -> DoubleArray {
        // Heading is in degrees clockwise from north. At 0° the car's +y points north and +x east;
        // at 90° +y points east.
        val s = sin(Math.toRadians(headingDeg)); val c = cos(Math.toRadians(headingDeg))
        // Uses 111,320 m per degree of latitude. A degree of longitude shrinks by cos(lat).
        val mPerLng = cos(Math.toRadians(lat)) * 111320.0
        return { p ->
            val fx = p[0] * lengthM; val fy = p[1] * lengthM
            val east = fx * c + fy * s; val north = -fx * s + fy * c
            doubleArrayOf(lng + east / mPerLng, lat + north / 111320.0)
        }
    }

    private fun carOutline(w: Double, r: Double): List<DoubleArray> {
        // Clamps r·9 to between 0.7 and 1.6. Sedan: 0.125 / 0.9 ≈ 0.139 gives rf = 1.25, so its
        // nose corners are rounded a bit more than the base.
        val rf = minOf(1.6, maxOf(0.7, r * 9)) // Eckenfaktor der Front
        val right = listOf(
            doubleArrayOf(0.0, 0.5), doubleArrayOf(w * 0.30, 0.5 - 0.006 * rf),
            doubleArrayOf(w * 0.41, 0.5 - 0.018 * rf), doubleArrayOf(w * 0.475, 0.5 - 0.045 * rf),
            doubleArrayOf(w * 0.500, 0.40), doubleArrayOf(w * 0.500, 0.22),
            doubleArrayOf(w * 0.475, 0.12), doubleArrayOf(w * 0.470, -0.12),
            doubleArrayOf(w * 0.500, -0.20), doubleArrayOf(w * 0.500, -0.42),
            doubleArrayOf(w * 0.480, -0.475), doubleArrayOf(w * 0.400, -0.5), doubleArrayOf(0.0, -0.5),
        )
        // Mirrors the right side onto the left, leaving out the two center-line points so they
        // appear only once. The points are reversed so the ring continues from the rear back to
        // the nose.
        val left = right.subList(1, right.size - 1).asReversed().map { doubleArrayOf(-it[0], it[1]) }
        // Closes the ring by repeating the nose point.
        return (right + left).toMutableList().also { it.add(it[0]) }
    }

    /** Achteck mit abgeschrägten Ecken, geschlossener Ring. */
    private fun chamfered(frontW: Double, backW: Double, front: Double, back: Double, c: Double): List<DoubleArray> {
        // Points run clockwise from the front-left chamfer, with the corners cut by c. This
        // expects front > back in y.
        val pts = mutableListOf(
            doubleArrayOf(-frontW / 2 + c, front), doubleArrayOf(frontW / 2 - c, front),
            doubleArrayOf(frontW / 2, front - c), doubleArrayOf(backW / 2, back + c),
            doubleArrayOf(backW / 2 - c, back), doubleArrayOf(-backW / 2 + c, back),
            doubleArrayOf(-backW / 2, back + c), doubleArrayOf(-frontW / 2, front - c))
        pts.add(pts[0]); return pts
    }
}
