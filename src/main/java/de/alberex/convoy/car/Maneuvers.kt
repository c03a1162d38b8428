/*
 * Converts string maneuver kinds and metre distances into the car library's Maneuver and Distance
 * objects. build picks a maneuver type and icon, and distance rounds values into display units.
 */
package de.alberex.convoy.car

import androidx.car.app.CarContext
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Distance
import androidx.car.app.navigation.model.Maneuver
import androidx.core.graphics.drawable.IconCompat

object Maneuvers {

  /**
   * kind is matched exactly, so for example "Left" falls through to straight. Example:
   * "roundabout" with exit 3 gives enter-and-exit with exit number 3; with exit 0 or null it only
   * enters and no number is set.
   */
  fun build(ctx: CarContext, kind: String?, exit: Int?): Maneuver {
    // Null or unknown kinds fall back to straight. A roundabout enters and exits only with a
    // positive exit, otherwise it only enters. Several kinds share one icon.
    val (type, icon) = when (kind) {
      "depart" -> Maneuver.TYPE_DEPART to R.drawable.car_turn_straight
      "arrive" -> Maneuver.TYPE_DESTINATION to R.drawable.car_ic_flag
      "waypoint" -> Maneuver.TYPE_DESTINATION to R.drawable.car_ic_flag
      "left" -> Maneuver.TYPE_TURN_NORMAL_LEFT to R.drawable.car_turn_left
      "right" -> Maneuver.TYPE_TURN_NORMAL_RIGHT to R.drawable.car_turn_right
      "slight-left" -> Maneuver.TYPE_TURN_SLIGHT_LEFT to R.drawable.car_turn_slight_left
      "slight-right" ->
          Maneuver.TYPE_TURN_SLIGHT_RIGHT to R.drawable.car_turn_slight_right
      "sharp-left" -> Maneuver.TYPE_TURN_SHARP_LEFT to R.drawable.car_turn_left
      "sharp-right" ->
          Maneuver.TYPE_TURN_SHARP_RIGHT to R.drawable.car_turn_right
      "uturn" -> Maneuver.TYPE_U_TURN_LEFT to R.drawable.car_turn_uturn
      "keep-left" -> Maneuver.TYPE_KEEP_LEFT to R.drawable.car_turn_slight_left
      "keep-right" -> Maneuver.TYPE_KEEP_RIGHT to R.drawable.car_turn_slight_right
      "exit-left" -> Maneuver.TYPE_OFF_RAMP_NORMAL_LEFT to R.drawable.car_turn_slight_left
      "exit-right" ->
          Maneuver.TYPE_OFF_RAMP_NORMAL_RIGHT to R.drawable.car_turn_slight_right
      "merge" -> Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED to R.drawable.car_turn_merge
      "ferry" -> Maneuver.TYPE_FERRY_BOAT to R.drawable.car_turn_straight
      "roundabout" ->
          (if (exit != null && exit > 0) Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW
          else Maneuver.TYPE_ROUNDABOUT_ENTER_CCW) to R.drawable.car_turn_roundabout
      else ->
          Maneuver.TYPE_STRAIGHT to R.drawable.car_turn_straight
    }
    val b =
        Maneuver.Builder(type)
            .setIcon(
                CarIcon.Builder(IconCompat.createWithResource(ctx, icon)).build())
    // Kreisverkehr mit bekannter Ausfahrt braucht die Ausfahrtnummer.
    if (type == Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW) {
      // This cannot throw, because that type is chosen only when exit is non-null and above 0.
      b.setRoundaboutExitNumber(exit!!)
    }
    return b.build()
  }

  /** Auto-gerechte Rundung von Entfernungen (kein nerviges Meter-Ticken). */
  fun distance(m: Double): Distance {
    // Negative inputs are clamped to 0 m.
    val v = m.coerceAtLeast(0.0)
    return when {
      // From 10 km, whole kilometres: 12 499 m gives round(12.499) = 12 km.
      v >= 10_000 -> Distance.create(Math.round(v / 1000.0).toDouble(), Distance.UNIT_KILOMETERS)
      // 1 to 10 km, one decimal: 1 234 m gives round(12.34) = 12, so 1.2 km; 9 960 m already shows
      // 10.0 km.
      v >= 1_000 -> Distance.create(Math.round(v / 100.0) / 10.0, Distance.UNIT_KILOMETERS_P1)
      // From 300 m, 50 m steps: 987 m gives round(19.74) × 50 = 1 000 m. Below 300 m, 10 m steps:
      // 123 m shows 120 m and 295 m shows 300 m.
      v >= 300 -> Distance.create((Math.round(v / 50.0) * 50.0), Distance.UNIT_METERS)
      else -> Distance.create((Math.round(v / 10.0) * 10.0), Distance.UNIT_METERS)
    }
  }
}
