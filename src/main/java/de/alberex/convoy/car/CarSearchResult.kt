/*
 * Immutable value holding one place search hit: name, label and coordinates.
 */
package de.alberex.convoy.car

data class CarSearchResult(val name: String, val label: String, val lat: Double, val lng: Double)
