/*
 * Pairs a friend's id and display name with a flag for convoy membership.
 */
package de.alberex.convoy.car

data class CarFriend(val id: String, val name: String, val inConvoy: Boolean)
