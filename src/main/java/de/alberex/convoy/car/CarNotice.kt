/*
 * Immutable value carrying one notice's id, texts, type and the nullable icon, color and clip id.
 */
package de.alberex.convoy.car

data class CarNotice(
    val id: String,
    val title: String,
    val text: String,
    val icon: String?,
    val type: String,
    val color: String?,
    val clipId: String?,
)
