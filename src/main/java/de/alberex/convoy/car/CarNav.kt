package de.alberex.convoy.car

/** Navigationsstand mit aktuellem und folgendem Manöver. */
data class CarNav(
    val active: Boolean,
    val off: Boolean,
    val arrived: Boolean,
    val calculating: Boolean,
    val voice: Boolean,
    val showAfter: Boolean,
    val kind: String?,
    val exit: Int?,
    val title: String,
    val road: String,
    val toNextM: Double,
    val remainingM: Double,
    val remainingS: Double,
    val thenKind: String?,
    val thenTitle: String?,
    val toStopM: Double?,
    val toStopS: Double?,
)
