package de.alberex.convoy.car

/** A chat clip for the car map. */
data class CarChat(
  val id: String,
  val from: String,
  val mine: Boolean,
  val kind: String,
  val text: String,
  val clipId: String?,
  val color: String? = null,
)
