package de.alberex.convoy.car

/** An invite to join a convoy. */
data class CarInvite(val code: String, val convoyName: String, val fromName: String?)
