package de.alberex.convoy.car

/** Nearest first; members without a distance sort last. */
class CarHudUpdateHudAscending : Comparator<CarMember> {
    /**
     * A null distance becomes Double.MAX_VALUE, so 5.0, 20.0, null sort in that order.
     */
    override fun compare(a: CarMember, b: CarMember): Int =
        compareValues(a.distanceM ?: Double.MAX_VALUE, b.distanceM ?: Double.MAX_VALUE)
}
