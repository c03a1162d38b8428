package de.alberex.convoy.car

/** Farthest first; members without a distance count as 0. */
class CarHudFillConvoyDescending : Comparator<CarMember> {
    /**
     * The arguments are swapped to sort descending: 20.0 precedes 5.0, and null ties with 0.0.
     */
    override fun compare(a: CarMember, b: CarMember): Int =
        compareValues(b.distanceM ?: 0.0, a.distanceM ?: 0.0)
}
