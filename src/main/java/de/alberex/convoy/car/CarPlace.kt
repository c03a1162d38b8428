package de.alberex.convoy.car

/** Ein Ort mit Koordinaten und Namen. */
data class CarPlace(val lat: Double, val lng: Double, val name: String)
