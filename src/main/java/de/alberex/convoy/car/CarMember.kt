/*
 * Holds one convoy member's identity, car styling, optional position and heading, and status
 * flags.
 */
package de.alberex.convoy.car

/**
 * distanceM may be null; the HUD comparators then sort that member last, or count it as zero.
 */
data class CarMember(
    val id: String,
    val name: String,
    val color: String,
    val paint: String,
    val body: String,
    val look: CarLook,
    val glow: String?,
    val stale: Boolean,
    val lat: Double?,
    val lng: Double?,
    val heading: Double?,
    val me: Boolean,
    val leader: Boolean,
    val lagging: Boolean,
    val distanceM: Double?,
    val relation: String?,
)
