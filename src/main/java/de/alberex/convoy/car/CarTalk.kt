package de.alberex.convoy.car

/** Live microphone talk window shared with the Car App projection. */
data class CarTalk(
    /** True while talking is allowed. */
    val live: Boolean = false,
    /** Remaining talk seconds in the current window. */
    val seconds: Int = 0,
    /** Full window length. */
    val maxSeconds: Int = 30,
    /** Which problem the talk belongs to. */
    val problemId: Long? = null,
    val problemTitle: String = "",
    val problemMessage: String = "",
)
