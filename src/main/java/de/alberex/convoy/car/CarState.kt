package de.alberex.convoy.car

import org.json.JSONArray
import org.json.JSONObject

/**
 * Leichter, immutabler Snapshot des Konvoi-Zustands für das Auto-Display.
 * Wird aus einem JSON-String geparst.
 */
data class CarState(
    val convoyName: String?,
    val members: List<CarMember>,
    val destination: CarPlace?,
    val stop: CarPlace?,
    val nav: CarNav?,
    /** Aktuell gehörter Sender — null wenn keiner. */
    val radio: String?,
    /** Radio-Akzentfarbe (Hex) — null wenn keine. */
    val radioColor: String?,
    /** Aktive Hinweis-Nachricht — null wenn keine. */
    val notice: CarNotice?,
    /** true wenn ein Ziel gesetzt ist. */
    val hasDestination: Boolean,
    /** false: Ziel-Bearbeiten ist gesperrt. */
    val canSetDestination: Boolean,
    /** Chat-Nachrichten für den Chat-Screen. */
    val chat: List<CarChat>,
    /** Gespeicherte Konvoi-Orte, für den Ziel-Picker im Auto. */
    val places: List<CarPlace>,
    /** App-Theme für natives Auto-Styling. */
    val theme: CarTheme,
    /** Online-Status (fehlt das Feld → true). */
    val online: Boolean,
    /** true wenn ich der Konvoi-Leader bin. */
    val leaderIsMe: Boolean,
    /** Abstand in m zum Leader. null = keine Angabe. */
    val leaderDistanceM: Double?,
    // ETA bis zum Konvoi-Ziel: Dauer in s, Ankunftszeit.
    val etaS: Double?,
    val etaAt: Long?,
    /** Push-to-Talk-Zustand. */
    val talk: CarTalk,
    /** Aktueller Konvoi-Code; null = keiner. */
    val convoyCode: String?,
    /** Eingehende Konvoi-Einladungen. */
    val invites: List<CarInvite>,
    /** Freunde, jeweils mit Angabe, ob sie schon in einem Konvoi sind. */
    val friends: List<CarFriend>,
    /** ID des neuesten Hinweises. null wenn noch keiner. */
    val infoId: Long?,
    /** Text des neuesten Hinweises — Default "" wenn keiner da ist. */
    val infoText: String,
) {
    // Das EIGENE Auto aus [members], falls vorhanden.
    val me: CarMember? get() = members.firstOrNull { it.me }

    /** Ankunft in ms: [etaAt] vom Handy, sonst jetzt plus die Restzeit von [nav]. */
    fun arrivalAt(nav: CarNav): Long = etaAt ?: (System.currentTimeMillis() + (nav.remainingS * 1000).toLong())

    companion object {
        /**
         * Defaults match parse for absent fields: online is true and infoText is "" rather than
         * null.
         */
        val EMPTY = CarState(
            convoyName = null, members = emptyList(), destination = null, stop = null,
            nav = null, radio = null, radioColor = null, notice = null,
            hasDestination = false, canSetDestination = false, chat = emptyList(), places = emptyList(), theme = CarTheme(),
            online = true, leaderIsMe = false, leaderDistanceM = null, etaS = null, etaAt = null,
            talk = CarTalk(), convoyCode = null, invites = emptyList(), friends = emptyList(),
            infoId = null, infoText = "",
        )

        /**
         * Parst den Zustands-JSON-String.
         */
        fun parse(json: String): CarState {
            // Malformed JSON throws JSONException here and is not caught, so the caller gets the
            // exception instead of a state. Required keys read with getString/getDouble below
            // behave the same, so one broken entry fails the whole parse.
            val o = JSONObject(json)
            val members = ArrayList<CarMember>()
            // A missing array gives an empty list, the same as EMPTY.
            val ma = o.optJSONArray("members") ?: JSONArray()
            for (i in 0 until ma.length()) {
                // Every array element must be an object, and members, chat, invites and friends
                // each need an id or code, or the parse throws.
                val m = ma.getJSONObject(i)
                // color = Identitätsfarbe, zugleich Fallback für paint.
                val color = m.optString("color", "#3B82F6")
                members.add(CarMember(
                    id = m.getString("id"), name = m.optString("name", "?"),
                    color = color,
                    // paint bzw. body — Fallback color / "sedan".
                    paint = m.optStringOrNull("paint") ?: color,
                    body = m.optStringOrNull("body") ?: "sedan",
                    look = CarLook.parse(m.optJSONObject("style")),
                    glow = m.optStringOrNull("glow"),
                    stale = m.optBoolean("stale"),
                    lat = m.optDoubleOrNull("lat"), lng = m.optDoubleOrNull("lng"),
                    heading = m.optDoubleOrNull("heading"),
                    me = m.optBoolean("me"), leader = m.optBoolean("leader"),
                    lagging = m.optBoolean("lagging"),
                    // Abstand in m.
                    distanceM = m.optDoubleOrNull("distanceM"),
                    relation = m.optStringOrNull("relation"),
                ))
            }
            // A missing nav block makes nav null, unlike talk and theme, which fall back to
            // defaults.
            val n = o.optJSONObject("nav")
            val nav = if (n != null) {
                // toStop is optional: without it toStopM and toStopS stay null.
                val t = n.optJSONObject("toStop")
                CarNav(
                    active = n.optBoolean("active"), off = n.optBoolean("off"), arrived = n.optBoolean("arrived"),
                    calculating = n.optBoolean("calculating"),
                    // Ansagen standardmäßig AN.
                    voice = n.optBoolean("voice", true),
                    showAfter = n.optBoolean("showAfter"),
                    kind = n.optStringOrNull("kind"),
                    exit = if (n.has("exit") && !n.isNull("exit")) n.getInt("exit") else null,
                    title = n.optString("title", ""), road = n.optString("road", ""),
                    toNextM = n.optDouble("toNextM", 0.0),
                    remainingM = n.optDouble("remainingM", 0.0), remainingS = n.optDouble("remainingS", 0.0),
                    thenKind = n.optStringOrNull("thenKind"), thenTitle = n.optStringOrNull("thenTitle"),
                    toStopM = t?.optDoubleOrNull("m"), toStopS = t?.optDoubleOrNull("s"),
                )
            } else null

            // A notice block without an id throws instead of yielding a null notice.
            val nt = o.optJSONObject("notice")
            val notice = if (nt != null) CarNotice(
                id = nt.getString("id"), title = nt.optString("title", ""), text = nt.optString("text", ""),
                icon = nt.optStringOrNull("icon"), type = nt.optString("type", "quick"),
                color = nt.optStringOrNull("color"), clipId = nt.optStringOrNull("clipId"),
            ) else null

            val chat = ArrayList<CarChat>()
            val ca = o.optJSONArray("chat") ?: JSONArray()
            for (i in 0 until ca.length()) {
                val c = ca.getJSONObject(i)
                chat.add(CarChat(
                    id = c.getString("id"), from = c.optString("from", "?"), mine = c.optBoolean("mine"),
                    kind = c.optString("kind", "chat"), text = c.optString("text", ""),
                    clipId = c.optStringOrNull("clipId"), color = c.optStringOrNull("color"),
                ))
            }

            val places = ArrayList<CarPlace>()
            val pa = o.optJSONArray("places") ?: JSONArray()
            for (i in 0 until pa.length()) {
                places.add(pa.getJSONObject(i).toPlace())
            }

            val destination = o.optJSONObject("destination")?.toPlace()
            val stop = o.optJSONObject("stop")?.toPlace()

            val talkObj = o.optJSONObject("talk")
            // A missing talk block yields the CarTalk() defaults rather than null. A missing
            // problem block gives problemId null and an empty title and message.
            val talk = if (talkObj != null) {
                val p = talkObj.optJSONObject("problem")   // optionaler Problem-Block
                CarTalk(
                    live = talkObj.optBoolean("live"),
                    seconds = talkObj.optInt("seconds"),
                    // Abspiellimit der Nachricht (Standard 30s).
                    maxSeconds = talkObj.optInt("maxSeconds", 30),
                    problemId = p?.optDoubleOrNull("id")?.toLong(),
                    problemTitle = p?.optString("title", "") ?: "",
                    problemMessage = p?.optString("message", "") ?: "",
                )
            } else CarTalk()

            val invites = (o.optJSONArray("invites") ?: JSONArray()).let { arr ->
                (0 until arr.length()).map { i ->
                    val iv = arr.getJSONObject(i)
                    // A missing convoy name shows as "Convoy", while fromName may stay null.
                    CarInvite(iv.getString("code"), iv.optString("convoyName", "Convoy"), iv.optStringOrNull("fromName"))
                }
            }
            val friends = (o.optJSONArray("friends") ?: JSONArray()).let { arr ->
                (0 until arr.length()).map { i ->
                    val f = arr.getJSONObject(i)
                    // A missing friend name shows as "Freund", and inConvoy defaults to false.
                    CarFriend(f.getString("id"), f.optString("name", "Freund"), f.optBoolean("inConvoy"))
                }
            }

            // Neuester Hinweis: ID + Text (null bzw. "" wenn keiner).
            val info = o.optJSONObject("info")
            // The id passes through Double before Long, so any fraction is cut off (12.9 becomes
            // 12). Without an info block, infoId is null and infoText is "".
            val infoId = info?.optDoubleOrNull("id")?.toLong()
            val infoText = info?.optString("text", "") ?: ""

            // hasDestination comes from its own field and is not derived from destination being
            // present, so the two can disagree. etaAt is truncated to Long the same way as the
            // info id.
            return CarState(
                convoyName = o.optStringOrNull("convoyName"),
                members = members,
                destination = destination,
                stop = stop,
                nav = nav,
                radio = o.optStringOrNull("radio"),
                radioColor = o.optStringOrNull("radioColor"),
                notice = notice, hasDestination = o.optBoolean("hasDestination"),
                canSetDestination = o.optBoolean("canSetDestination"),
                chat = chat, places = places,
                theme = CarTheme.parse(o.optJSONObject("theme")),
                online = o.optBoolean("online", true),
                leaderIsMe = o.optBoolean("leaderIsMe"),
                leaderDistanceM = o.optDoubleOrNull("leaderDistanceM"),
                etaS = o.optDoubleOrNull("etaS"), etaAt = o.optDoubleOrNull("etaAt")?.toLong(),
                talk = talk,
                convoyCode = o.optStringOrNull("convoyCode"),
                invites = invites, friends = friends,
                infoId = infoId, infoText = infoText,
            )
        }

        /**
         * lat and lng are required: a place, destination or stop without numeric coordinates
         * throws and aborts the whole parse, while a missing name becomes "".
         */
        private fun JSONObject.toPlace() = CarPlace(
            lat = getDouble("lat"), lng = getDouble("lng"), name = optString("name", ""),
        )
    }
}
