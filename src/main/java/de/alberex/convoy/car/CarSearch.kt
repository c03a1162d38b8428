package de.alberex.convoy.car

/** Antwort der Ortssuche. */
data class CarSearch(val query: String, val results: List<CarSearchResult>, val error: String?)
