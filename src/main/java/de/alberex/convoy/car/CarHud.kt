/*
 * Draws the car's map overlay onto one full-size view laid over the map and maps taps back to what
 * was drawn. Each input change (surface, layout area or state) goes through rebuild. rebuild
 * recomputes the rectangles and panel rows, sets the insets and invalidates the view. paintHud
 * then draws only from those stored rectangles, and click hit-tests the same ones, so drawing and
 * tapping follow the last rebuild. The menu and convoy panels are a small state machine in panel,
 * switched through open, which resets scrolling and notifies Actions.panelChanged. Row taps either
 * call back into Actions or send an action map through CarBridge and close the panel.
 */
package de.alberex.convoy.car

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import androidx.car.app.model.Distance
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Die Bedienelemente über der Karte, mit Canvas selbst gezeichnet: Kartenknöpfe, Navigationskarte,
 * der Convoy in Fahrtreihenfolge, Hinweise, Funk, Menü- und Convoy-Panel sowie Randmarken.
 * Klicks werden gegen die gezeichneten Rechtecke geprüft.
 */
class CarHud(context: Context, private val root: FrameLayout, private val actions: Actions) {

  /** Was die Bedienelemente beim Renderer auslösen. */
  interface Actions {
    fun zoom(delta: Double)
    fun recenter()
    fun overview()
    fun openWrite()
    fun openSearch()
    /**
     * Read on every rebuild to highlight the follow or overview button, so the highlight only
     * changes when something triggers a rebuild.
     */
    fun mode(): MapRenderer.Mode
    /**
     * Called after each real panel switch, never when open is asked for the panel that is already
     * shown.
     */
    fun panelChanged()
  }

  /** Randmarke eines Mitglieds außerhalb der Karte; [angle] zeigt in Grad zum Fahrzeug. */
  class Edge(
      val id: String,
      val x: Float,
      val y: Float,
      val angle: Float,
      val color: Int,
      val initials: String,
      val label: String,
  )

  /**
   * A null panel means no panel is open; panelOpen, edgeArea, click and the layout all branch on
   * that.
   */
  private enum class Panel { MENU, CONVOY }

  /** Ein klickbares Rechteck mit Symbol und Text. */
  private class Row(
      val rect: RectF,
      val icon: String,
      val title: String,
      val text: String? = null,
      val color: Int? = null,
      val marked: Boolean = false,
      val onClick: (() -> Unit)? = null,
  )

  /**
   * Pixels per dp; the sizes here go through dp, e.g. a 52 dp button is 104 px at density 2.
   */
  private val scale = context.resources.displayMetrics.density
  private fun dp(v: Float) = v * scale

  /**
   * If the icon font asset cannot be loaded, glyphs are drawn with the default typeface instead.
   */
  private val iconFont: Typeface = try {
    Typeface.createFromAsset(context.assets, "fonts/MaterialCommunityIcons.ttf")
  } catch (e: Exception) {
    Typeface.DEFAULT
  }
  private val textFont: Typeface = try {
    Typeface.createFromAsset(context.assets, "fonts/Inter_500Medium.ttf")
  } catch (e: Exception) {
    Typeface.DEFAULT_BOLD
  }
  /**
   * Shared by every drawing helper, so each helper sets style, typeface, size and color itself
   * before drawing rather than relying on what the last call left.
   */
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  /**
   * Full-size overlay whose onDraw hands the canvas to paintHud; invalidate on it is how each
   * change gets redrawn.
   */
  private val view = object : View(context) {
    override fun onDraw(canvas: Canvas) = paintHud(canvas)
  }

  /**
   * Copies of what setSurface and layout were given, so later changes to the caller's Rect do not
   * move the layout.
   */
  private var surface = Rect()
  private var area = Rect()
  private var state = CarState.EMPTY
  private var edges: List<Edge> = emptyList()
  private var panel: Panel? = null
  /**
   * Panel scroll offset in px, held between 0 and the content overflow by scrollPanel and reset to
   * 0 on each panel switch.
   */
  private var scroll = 0f

  /**
   * Built by rebuild and read by both paintHud and click; row rectangles are in unscrolled panel
   * coordinates.
   */
  private var buttons: List<Row> = emptyList()
  private var rows: List<Row> = emptyList()
  private var panelRect = RectF()
  private var navRect = RectF()
  private var convoyRect = RectF()

  val panelOpen: Boolean get() = panel != null

  /**
   * Space the overlay takes at the top, right and bottom in px, recomputed in rebuild and used by
   * edgeArea so edge markers stay clear of the nav card, button column and convoy strip.
   */
  var topInset = 0
    private set
  var rightInset = 0
    private set
  var bottomInset = 0
    private set

  init {
    root.addView(
        view,
        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
    )
  }

  fun setSurface(rect: Rect) {
    surface = Rect(rect)
    rebuild()
  }

  /**
   * The layout area can arrive before or after the surface; rebuild uses the surface while the
   * area is still empty.
   */
  fun layout(rect: Rect) {
    area = Rect(rect)
    rebuild()
  }

  fun update(state: CarState) {
    this.state = state
    rebuild()
  }

  /**
   * Edge markers change no rectangle, so a redraw is enough and rebuild is skipped.
   */
  fun setEdges(list: List<Edge>) {
    edges = list
    view.invalidate()
  }

  fun showMenu() = open(Panel.MENU)

  fun closePanels() = open(null)

  /**
   * Clamps to the content overflow. Example at density 1 with a 480 px area: the panel spans 8 to
   * 472 (height 464), and ten rows start at 52 and end at 612. That gives content 612 − 8 + 8 =
   * 612, so scroll stays within 0 to 148. Content shorter than the panel pins it at 0.
   */
  fun scrollPanel(dy: Float) {
    if (panel == null) return
    val content = (rows.maxOfOrNull { it.rect.bottom } ?: 0f) - panelRect.top + dp(8f)
    scroll = (scroll + dy).coerceIn(0f, (content - panelRect.height()).coerceAtLeast(0f))
    view.invalidate()
  }

  /** Der Bereich, in dem Randmarken liegen: die Karte ohne Panel und Bedienelemente. */
  fun edgeArea(): Rect {
    // Keeps a whole marker inside: EDGE_RADIUS plus 4 dp, so 22 dp, comes off each side after the
    // insets, and an open panel moves the left edge to its right side.
    val r = dp(EDGE_RADIUS + 4f).toInt()
    val left = if (panel != null) panelRect.right.toInt() else area.left
    return Rect(left + r, area.top + topInset + r, area.right - rightInset - r, area.bottom - bottomInset - r)
  }

  /**
   * Panel rows are drawn shifted up by scroll, so the tap is moved down by scroll to meet their
   * stored rectangles. A tap inside the panel that hits no row does nothing and leaves the panel
   * open.
   */
  fun click(x: Float, y: Float) {
    if (panel != null && panelRect.contains(x, y)) {
      rows.lastOrNull { it.onClick != null && it.rect.contains(x, y + scroll) }?.onClick?.invoke()
      return
    }
    // The panel is checked first, so where it would overlap a button the panel takes the tap.
    val button = buttons.lastOrNull { it.rect.contains(x, y) }
    if (button != null) {
      button.onClick?.invoke()
      return
    }
    // Ein Tipp neben das offene Panel schließt es.
    if (panel != null) closePanels()
  }

  fun release() {
    root.removeView(view)
  }

  /**
   * Asking for the panel already shown is a no-op, so panelChanged fires only on a real change;
   * any switch starts at the top of the new panel.
   */
  private fun open(p: Panel?) {
    if (p == panel) return
    panel = p
    scroll = 0f
    rebuild()
    actions.panelChanged()
  }

  /**
   * Each action sent to the phone side also closes any open panel.
   */
  private fun emit(action: Map<String, Any?>) {
    CarBridge.emitAction(action)
    closePanels()
  }

  // ----- Aufbau: Rechtecke aus Zustand und Bereich -----------------------------------------

  private fun rebuild() {
    // Until layout is called, the whole surface serves as the area.
    if (area.isEmpty) area = Rect(surface)
    val size = dp(BUTTON)
    val gap = dp(8f)
    val x = area.right - gap - size
    val mode = actions.mode()
    // Vier Knöpfe untereinander am rechten Rand, senkrecht mittig.
    val top = area.exactCenterY() - (4 * size + 3 * gap) / 2f
    fun button(i: Int, icon: String, marked: Boolean, onClick: () -> Unit): Row {
      // Example at density 1 with a 480 px tall area: the centre is 240 and the stack height is
      // 4·52 + 3·8 = 232. So top is 124, and the buttons start at 124, 184, 244 and 304.
      val y = top + i * (size + gap)
      return Row(RectF(x, y, x + size, y + size), icon, "", marked = marked, onClick = onClick)
    }
    buttons = listOf(
        button(0, "plus", false) { actions.zoom(1.0) },
        button(1, "minus", false) { actions.zoom(-1.0) },
        button(2, "crosshairs-gps", mode == MapRenderer.Mode.FOLLOW) { actions.recenter() },
        button(3, "fit-to-screen-outline", mode == MapRenderer.Mode.OVERVIEW) { actions.overview() },
    )
    // Button width plus a gap on each side, 68 px at density 1. It must be set before convoyRect,
    // which ends at this inset.
    rightInset = (size + gap * 2).toInt()

    val nav = state.nav
    // Same width rule as drawStatus uses, so the notice and talk cards line up under the nav card.
    val cardW = min(dp(300f), area.width() * 0.45f)
    navRect = if (nav?.active == true) {
      // The taller card leaves room for the line about the following maneuver; the condition
      // matches the one in drawNav.
      val h = dp(if (nav.showAfter && nav.thenKind != null) 150f else 120f)
      RectF(area.left + gap, area.top + gap, area.left + gap + cardW, area.top + gap + h)
    } else RectF()
    // Nav card height plus the top gap, e.g. 8 + 120 = 128 px at density 1, or 0 without active
    // navigation.
    topInset = if (navRect.isEmpty) 0 else (navRect.bottom - area.top).toInt()

    // A 36 dp strip along the bottom that stops short of the button column. It is empty when there
    // are no members, which drawConvoy uses to skip drawing.
    convoyRect = if (state.members.isEmpty()) RectF()
    else RectF(area.left + gap, area.bottom - gap - dp(36f), area.right - rightInset.toFloat(), area.bottom - gap)
    bottomInset = if (convoyRect.isEmpty) 0 else (area.bottom - convoyRect.top).toInt()

    // The panel takes the left side from top to bottom, at most 320 dp and at most half the area
    // wide.
    panelRect = if (panel == null) RectF()
    else RectF(area.left + gap, area.top + gap, area.left + gap + min(dp(320f), area.width() * 0.5f), area.bottom - gap)
    // Rows are built after panelRect because stack places them inside it. Rebuilding on each state
    // update keeps row labels and click lambdas in step with the current state.
    rows = when (panel) {
      Panel.MENU -> stack(menuRows())
      Panel.CONVOY -> stack(fillConvoy())
      null -> emptyList()
    }
    view.invalidate()
  }

  /** Legt die Zeilen untereinander ins Panel, unterhalb der Titelzeile. */
  private fun stack(list: List<Row>): List<Row> {
    // Rows start 44 dp below the panel top, under the title drawn by drawPanel, and follow each
    // other every ROW dp. The placeholder rectangles from menuRows and fillConvoy are replaced
    // here.
    val h = dp(ROW)
    var y = panelRect.top + dp(44f)
    return list.map {
      val r = Row(RectF(panelRect.left, y, panelRect.right, y + h), it.icon, it.title, it.text, it.color, it.marked, it.onClick)
      y += h
      r
    }
  }

  private fun menuRows(): List<Row> {
    val out = ArrayList<Row>()
    out.add(Row(RectF(), "send", "Nachricht schreiben") { closePanels(); actions.openWrite() })
    // Destination search is offered only inside a named convoy whose state allows setting a
    // destination.
    if (state.convoyName != null && state.canSetDestination) {
      out.add(Row(RectF(), "map-search-outline", if (state.hasDestination) "Anderes Ziel" else "Ziel suchen") {
        closePanels()
        actions.openSearch()
      })
    }
    for ((kind, label) in QuickMessageScreen.messages) {
      // getValue throws NoSuchElementException for a kind missing from QUICK_ICONS, so every kind
      // in QuickMessageScreen.messages needs an icon there.
      out.add(Row(RectF(), QUICK_ICONS.getValue(kind), label) { emit(mapOf("type" to "quick", "kind" to kind)) })
    }
    val nav = state.nav
    if (nav != null) {
      // One toggle row: it sends the inverted active flag, and starting navigation also recenters
      // the map first.
      out.add(Row(RectF(), if (nav.active) "close-circle-outline" else "navigation-variant",
          if (nav.active) "Navi beenden" else "Navi starten") {
        if (!nav.active) actions.recenter()
        emit(mapOf("type" to "nav", "active" to !nav.active))
      })
      // The voice toggle shows only while navigation runs; its action map carries only the type.
      if (nav.active) {
        out.add(Row(RectF(), if (nav.voice) "volume-off" else "volume-high",
            if (nav.voice) "Ansagen aus" else "Ansagen an") { emit(mapOf("type" to "voice")) })
      }
    }
    // Opens the convoy panel instead of emitting, and that panel leads back to the menu through
    // its first row.
    out.add(Row(RectF(), "account-group", "Convoy", state.convoyName ?: "Kein Convoy aktiv") { open(Panel.CONVOY) })
    out.add(Row(RectF(), "close", "Schließen") { closePanels() })
    return out
  }

  /** Mitglieder in Fahrtreihenfolge, Einladungen zum Annehmen und Freunde zum Einladen. */
  private fun fillConvoy(): List<Row> {
    val out = ArrayList<Row>()
    out.add(Row(RectF(), "arrow-left", "Zurück") { open(Panel.MENU) })
    // Members come in the order drivingOrder gives with the two comparators passed here. A member
    // without latitude gets the marker-off icon, and the leader gets a flag prefix.
    for (m in drivingOrder(CarHudFillConvoyDescending(), CarHudFillConvoyAscending())) {
      out.add(Row(RectF(), if (m.lat == null) "map-marker-off" else "navigation-variant",
          (if (m.leader) "🏁 " else "") + m.name + if (m.me) " (du)" else "", memberText(m), CarArt.parse(m.color)))
    }
    for (invite in state.invites) {
      // Each pending invite becomes a join row that sends its code; the sender line is left out
      // when fromName is null.
      out.add(Row(RectF(), "check", "Beitreten: ${invite.convoyName}", invite.fromName?.let { "von $it" }) {
        emit(mapOf("type" to "join", "code" to invite.code))
      })
    }
    // Friends are offered for invitation only while a convoy code exists, and those already in a
    // convoy are skipped.
    if (state.convoyCode != null) {
      for (friend in state.friends.filter { !it.inConvoy }) {
        out.add(Row(RectF(), "account-plus", "${friend.name} einladen") {
          emit(mapOf("type" to "invite", "id" to friend.id))
        })
      }
    }
    out.add(Row(RectF(), "close", "Schließen") { closePanels() })
    return out
  }

  /** Vorausfahrende (weiteste zuerst), ich, dann Nachfolgende (nächste zuerst). */
  private fun drivingOrder(ahead: Comparator<CarMember>, behind: Comparator<CarMember>): List<CarMember> {
    // Members not marked me whose relation is anything other than "ahead", including unknown
    // values, land in the behind group. Every member marked me sits between the two groups.
    val members = state.members
    return members.filter { !it.me && it.relation == "ahead" }.sortedWith(ahead) +
        members.filter { it.me } +
        members.filter { !it.me && it.relation != "ahead" }.sortedWith(behind)
  }

  private fun memberText(m: CarMember): String {
    val parts = ArrayList<String>()
    // Only the first matching case adds a part, so me wins over a missing position, and a missing
    // position wins over distance. Example: a lagging member ahead gives the distance plus " vor
    // dir", then "abgehängt", joined with " · ".
    when {
      m.me -> parts.add("du")
      m.lat == null -> parts.add("Standort pausiert")
      m.relation == "ahead" -> parts.add(distText(m.distanceM) + " vor dir")
      m.relation == "behind" -> parts.add(distText(m.distanceM) + " hinter dir")
      else -> parts.add(distText(m.distanceM))
    }
    if (m.lagging) parts.add("abgehängt")
    if (m.stale) parts.add("veraltet")
    return parts.joinToString(" · ")
  }

  // ----- Zeichnen ----------------------------------------------------------------------------

  private fun paintHud(c: Canvas) {
    // Draw order sets the stacking: buttons, nav card, convoy strip, status cards, edge markers,
    // then the panel over them, and the phone hint last on top.
    val t = state.theme
    for (b in buttons) {
      // Racing themes get nearly square buttons with 6 dp corners, other themes round ones.
      fill(c, b.rect, if (b.marked) CarArt.parse(t.accent) else CarArt.parse(t.overlay), dp(if (t.racing) 6f else 24f))
      glyph(c, b.icon, b.rect.centerX(), b.rect.centerY(), dp(26f),
          if (b.marked) CarArt.parse(t.onAccent) else CarArt.parse(t.text))
    }
    drawNav(c, t)
    drawConvoy(c, t)
    drawStatus(c, t)
    drawEdges(c)
    drawPanel(c, t)
    if (!CarBridge.appAlive) {
      val msg = "Öffne Convoy auf dem Handy"
      // Drawing with a transparent color only measures, so the box is the text width plus 16 dp on
      // each side. It is centred on the whole surface, not the layout area.
      val w = text(c, msg, 0f, 0f, dp(16f), Color.TRANSPARENT) + dp(32f)
      val r = RectF(surface.exactCenterX() - w / 2, surface.exactCenterY() - dp(24f), surface.exactCenterX() + w / 2, surface.exactCenterY() + dp(24f))
      fill(c, r, CarArt.parse(t.overlay), dp(12f))
      text(c, msg, r.left + dp(16f), r.centerY() + dp(6f), dp(16f), CarArt.parse(t.text))
    }
  }

  private fun drawNav(c: Canvas, t: CarTheme) {
    val nav = state.nav ?: return
    if (navRect.isEmpty) return
    val r = navRect
    fill(c, r, CarArt.parse(t.overlay), dp(12f))
    val x = r.left + dp(12f)
    val fg = CarArt.parse(t.text)
    val muted = CarArt.parse(t.textMuted)
    // A status line replaces the distance to the next maneuver; arrival takes precedence over
    // calculating, and calculating over off-route.
    val status = when {
      nav.arrived -> "Angekommen"
      nav.calculating -> "Route wird berechnet …"
      nav.off -> "Abseits der Route"
      else -> null
    }
    glyph(c, if (nav.arrived) "flag-checkered" else maneuverIcon(nav.kind), x + dp(24f), r.top + dp(36f), dp(40f), CarArt.parse(t.accent))
    text(c, status ?: distText(nav.toNextM), x + dp(56f), r.top + dp(32f), dp(22f), fg)
    // Falls back to the title when road is empty; the width limit keeps the text off the card's
    // right edge.
    text(c, nav.road.ifEmpty { nav.title }, x + dp(56f), r.top + dp(56f), dp(15f), CarArt.parse(t.textSecondary), r.right - x - dp(68f))
    // The summary and stop lines move down with y, so they shift by 28 dp when the following
    // maneuver is shown.
    var y = r.top + dp(84f)
    if (nav.showAfter && nav.thenKind != null) {
      glyph(c, maneuverIcon(nav.thenKind), x + dp(10f), y - dp(5f), dp(18f), muted)
      text(c, "Dann " + (nav.thenTitle ?: ""), x + dp(26f), y, dp(14f), muted, r.right - x - dp(38f))
      y += dp(28f)
    }
    // Arrival time as hours and minutes from the milliseconds that state.arrivalAt returns.
    val eta = SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(state.arrivalAt(nav)))
    text(c, "${distText(nav.remainingM)} · ${timeText(nav.remainingS)} · an $eta", x, y, dp(14f), fg)
    glyph(c, if (nav.voice) "volume-high" else "volume-off", r.right - dp(20f), y - dp(5f), dp(18f), muted)
    // The stop line is drawn only when a distance to the stop is known; its time part is dropped
    // when toStopS is null.
    if (nav.toStopM != null) {
      glyph(c, "map-marker-radius", x + dp(8f), y + dp(20f), dp(16f), CarArt.parse(t.accent2))
      text(c, "Stopp ${distText(nav.toStopM)}" + (nav.toStopS?.let { " · ${timeText(it)}" } ?: ""),
          x + dp(22f), y + dp(25f), dp(13f), muted)
    }
  }

  private fun drawConvoy(c: Canvas, t: CarTheme) {
    if (convoyRect.isEmpty) return
    var x = convoyRect.left
    val h = convoyRect.height()
    if (!state.leaderIsMe && state.leaderDistanceM != null) {
      x += chip(c, x, "flag-checkered", "Leader ${distText(state.leaderDistanceM)}", CarArt.parse(t.accent), false) + dp(6f)
    }
    for (m in drivingOrder(CarHudUpdateHudDescending(), CarHudUpdateHudAscending())) {
      // Stops once the next chip's start plus the strip height passes the right end, so members
      // that do not fit are left out rather than wrapped.
      if (x + h > convoyRect.right) break
      // Lagging members are drawn in the warning color instead of their own; stale ones are faded
      // through chip.
      val color = if (m.lagging) CarArt.parse(t.warning) else CarArt.parse(m.color)
      val icon = if (m.lat == null) "map-marker-off" else if (m.me) "navigation-variant" else "account-group"
      val label = if (m.me) "Du" else m.name + if (m.lat != null && m.distanceM != null) " ${distText(m.distanceM)}" else ""
      x += chip(c, x, icon, label, color, m.stale) + dp(6f)
    }
  }

  /** Hinweis, Funk, Offline und Radio untereinander links oben, unter der Navigationskarte. */
  private fun drawStatus(c: Canvas, t: CarTheme) {
    // Starts 8 dp below the nav card, or below the area top without one; each card drawn moves y
    // below itself.
    var y = (if (navRect.isEmpty) area.top.toFloat() else navRect.bottom) + dp(8f)
    val x = area.left + dp(8f)
    val w = min(dp(300f), area.width() * 0.45f)
    state.notice?.let { n ->
      val r = RectF(x, y, x + w, y + dp(56f))
      fill(c, r, CarArt.parse(t.overlay), dp(10f))
      glyph(c, n.icon ?: "message-flash-outline", x + dp(22f), r.centerY(), dp(26f), CarArt.parse(n.color ?: t.accent))
      text(c, n.title, x + dp(44f), r.top + dp(24f), dp(15f), CarArt.parse(t.text), w - dp(52f))
      text(c, n.text, x + dp(44f), r.top + dp(44f), dp(13f), CarArt.parse(t.textSecondary), w - dp(52f))
      y = r.bottom + dp(8f)
    }
    val talk = state.talk
    // The talk card shows while the channel is live or a problem title is set, and grows from 40
    // to 64 dp for the problem line.
    if (talk.live || talk.problemTitle.isNotEmpty()) {
      val r = RectF(x, y, x + w, y + dp(if (talk.problemTitle.isNotEmpty()) 64f else 40f))
      fill(c, r, CarArt.parse(t.overlay), dp(10f))
      // Progress bar along the bottom: e.g. 15 of 60 seconds fills a quarter of the width. A
      // maxSeconds of 0 leaves it empty, and overruns are capped at full width.
      val fraction = if (talk.maxSeconds > 0) talk.seconds.toFloat() / talk.maxSeconds else 0f
      fill(c, RectF(r.left, r.bottom - dp(4f), r.left + r.width() * fraction.coerceIn(0f, 1f), r.bottom), CarArt.parse(t.danger), 0f)
      glyph(c, "microphone", x + dp(20f), r.top + dp(20f), dp(22f), CarArt.parse(if (talk.live) t.danger else t.textMuted))
      text(c, if (talk.live) "Funk offen · ${talk.seconds} s" else "Funk", x + dp(40f), r.top + dp(26f), dp(15f), CarArt.parse(t.text))
      if (talk.problemTitle.isNotEmpty()) {
        glyph(c, "alert-circle-outline", x + dp(20f), r.top + dp(46f), dp(18f), CarArt.parse(t.warning))
        text(c, "${talk.problemTitle}: ${talk.problemMessage}", x + dp(40f), r.top + dp(51f), dp(13f), CarArt.parse(t.textSecondary), w - dp(48f))
      }
      y = r.bottom + dp(8f)
    }
    // Offline and radio chips share one row at y, with the radio chip placed after the offline
    // chip when both show.
    var cx = x
    if (!state.online) cx += chip(c, cx, "wifi-off", "Offline", CarArt.parse(t.danger), false, y) + dp(6f)
    state.radio?.let { chip(c, cx, "radio-handheld", it, CarArt.parse(state.radioColor ?: t.accent2), false, y) }
  }

  private fun drawEdges(c: Canvas) {
    val r = dp(EDGE_RADIUS)
    for (e in edges) {
      // The angle is in degrees; with screen y pointing down, growing angles turn clockwise.
      val a = Math.toRadians(e.angle.toDouble())
      paint.color = e.color
      paint.style = Paint.Style.FILL
      // Die Spitze zeigt vom Kreis aus in Richtung des Fahrzeugs.
      val tip = r * 1.6f
      val path = Path().apply {
        // The tip lies 1.6 radii out along the angle, 28.8 dp for the 18 dp radius. The base
        // points sit on the circle 0.6 rad to either side, so the circle drawn next covers the
        // base.
        moveTo(e.x + (tip * cos(a)).toFloat(), e.y + (tip * sin(a)).toFloat())
        lineTo(e.x + (r * cos(a + 0.6)).toFloat(), e.y + (r * sin(a + 0.6)).toFloat())
        lineTo(e.x + (r * cos(a - 0.6)).toFloat(), e.y + (r * sin(a - 0.6)).toFloat())
        close()
      }
      c.drawPath(path, paint)
      c.drawCircle(e.x, e.y, r, paint)
      // Centre alignment for the initials is set only around this call and reset, since the shared
      // paint is used left-aligned elsewhere.
      paint.textAlign = Paint.Align.CENTER
      text(c, e.initials, e.x, e.y + dp(5f), dp(14f), Color.WHITE)
      paint.textAlign = Paint.Align.LEFT
    }
  }

  private fun drawPanel(c: Canvas, t: CarTheme) {
    val p = panel ?: return
    fill(c, panelRect, CarArt.parse(t.surface), dp(12f))
    text(c, if (p == Panel.MENU) "Menü" else state.convoyName ?: "Convoy", panelRect.left + dp(16f),
        panelRect.top + dp(30f), dp(18f), CarArt.parse(t.text))
    c.save()
    // Clipping starts 40 dp below the top, so scrolled rows slide under the title instead of over
    // it. Restore undoes both clip and translation before the arrows are drawn.
    c.clipRect(panelRect.left, panelRect.top + dp(40f), panelRect.right, panelRect.bottom)
    c.translate(0f, -scroll)
    for (row in rows) {
      val r = row.rect
      paint.color = CarArt.parse(t.border)
      c.drawRect(r.left + dp(12f), r.bottom - dp(1f), r.right - dp(12f), r.bottom, paint)
      glyph(c, row.icon, r.left + dp(30f), r.centerY(), dp(24f), row.color ?: CarArt.parse(t.accent))
      // With a subtitle, the title moves up and the subtitle sits 18 dp below it; without one, the
      // title's baseline is set so it sits near the vertical middle.
      val ty = if (row.text != null) r.centerY() - dp(2f) else r.centerY() + dp(6f)
      text(c, row.title, r.left + dp(56f), ty, dp(16f), CarArt.parse(t.text), r.width() - dp(68f))
      row.text?.let { text(c, it, r.left + dp(56f), ty + dp(18f), dp(13f), CarArt.parse(t.textMuted), r.width() - dp(68f)) }
    }
    c.restore()
    // Pfeile zeigen, dass es ober- bzw. unterhalb weitergeht.
    if (scroll > 0f) glyph(c, "chevron-up", panelRect.right - dp(20f), panelRect.top + dp(24f), dp(22f), CarArt.parse(t.textMuted))
    // There is more content below while the last row's bottom, shifted by scroll, still passes the
    // panel bottom.
    if ((rows.lastOrNull()?.rect?.bottom ?: 0f) - scroll > panelRect.bottom) {
      glyph(c, "chevron-down", panelRect.right - dp(20f), panelRect.bottom - dp(14f), dp(22f), CarArt.parse(t.textMuted))
    }
  }

  // ----- Zeichenhilfen -----------------------------------------------------------------------

  private fun fill(c: Canvas, r: RectF, color: Int, radius: Float) {
    paint.style = Paint.Style.FILL
    paint.color = color
    c.drawRoundRect(r, radius, radius, paint)
  }

  /** Zeichnet einen Text, gekürzt auf [maxWidth]; liefert seine Breite. */
  private fun text(c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int, maxWidth: Float = Float.MAX_VALUE): Float {
    paint.style = Paint.Style.FILL
    paint.typeface = textFont
    paint.textSize = size
    paint.color = color
    // Ellipsizing runs only when a limit is given; the returned width is that of the possibly
    // shortened text.
    val shown = if (maxWidth < Float.MAX_VALUE) TextUtils.ellipsize(s, TextPaint(paint), maxWidth, TextUtils.TruncateAt.END).toString() else s
    // A fully transparent color means measure only, which chip and paintHud use to size boxes
    // before drawing.
    if (Color.alpha(color) > 0) c.drawText(shown, x, y, paint)
    return paint.measureText(shown)
  }

  private fun glyph(c: Canvas, icon: String, cx: Float, cy: Float, size: Float, color: Int) {
    paint.style = Paint.Style.FILL
    paint.typeface = iconFont
    paint.textSize = size
    paint.color = color
    paint.textAlign = Paint.Align.CENTER
    // Subtracting the mean of ascent and descent puts the glyph's vertical middle at cy instead of
    // its baseline.
    c.drawText(Mdi.glyph(icon), cx, cy - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f, paint)
    paint.textAlign = Paint.Align.LEFT
  }

  /** Eine Pille mit Symbol und Text an [x]; liefert ihre Breite. */
  private fun chip(c: Canvas, x: Float, icon: String, label: String, color: Int, faded: Boolean, top: Float = convoyRect.top): Float {
    val h = dp(36f)
    // Width is 40 dp for icon and padding plus the label, which is cut at 140 dp; the label is
    // measured first with a transparent color.
    val w = dp(40f) + text(c, label, 0f, 0f, dp(14f), Color.TRANSPARENT, dp(140f))
    val r = RectF(x, top, x + w, top + h)
    fill(c, r, CarArt.parse(state.theme.overlay), h / 2)
    // Faded chips draw the icon at alpha 120 of 255 and the label in the muted text color.
    glyph(c, icon, x + dp(18f), r.centerY(), dp(20f), if (faded) Color.argb(120, Color.red(color), Color.green(color), Color.blue(color)) else color)
    text(c, label, x + dp(32f), r.centerY() + dp(5f), dp(14f), if (faded) CarArt.parse(state.theme.textMuted) else CarArt.parse(state.theme.text), dp(140f))
    return w
  }

  companion object {
    /**
     * Sizes in dp: button side, panel row height and edge marker radius.
     */
    private const val BUTTON = 52f
    private const val ROW = 56f
    private const val EDGE_RADIUS = 18f

    /**
     * Icon per quick message kind; menuRows needs every kind it lists to be present here.
     */
    private val QUICK_ICONS = mapOf(
        "fuel" to "gas-station", "pause" to "coffee", "wait" to "timer-sand",
        "lost" to "map-marker-question", "ok" to "thumb-up",
    )

    /** Symbol je Manöverart, mit denselben Arten wie [Maneuvers]. */
    private fun maneuverIcon(kind: String?): String = when (kind) {
      "arrive", "waypoint" -> "flag-checkered"
      "left" -> "arrow-left-top"
      "right" -> "arrow-right-top"
      "slight-left", "keep-left", "exit-left" -> "arrow-top-left"
      "slight-right", "keep-right", "exit-right" -> "arrow-top-right"
      "sharp-left" -> "arrow-left-bottom"
      "sharp-right" -> "arrow-right-bottom"
      "uturn" -> "arrow-u-down-left"
      "merge" -> "call-merge"
      "ferry" -> "ferry"
      "roundabout" -> "rotate-left"
      else -> "arrow-up"
    }

    /** Abstand für die Anzeige, gerundet von [Maneuvers.distance]; ohne Angabe ein Strich. */
    fun distText(m: Double?): String {
      if (m == null) return "–"
      val d = Maneuvers.distance(m)
      return when (d.displayUnit) {
        // The unit chosen by Maneuvers.distance picks the format: one decimal with a German comma,
        // e.g. 1.5 gives "1,5 km", otherwise whole km or m after rounding.
        Distance.UNIT_KILOMETERS_P1 -> String.format(Locale.GERMANY, "%.1f km", d.displayDistance)
        Distance.UNIT_KILOMETERS -> "${d.displayDistance.roundToLong()} km"
        else -> "${d.displayDistance.roundToLong()} m"
      }
    }

    private fun timeText(s: Double): String {
      // Rounds to whole minutes before splitting, e.g. 5400 s → 90 min → "1 h 30 min", and 3570 s
      // → 59.5 → 60 → "1 h 00 min".
      val min = (s / 60).roundToLong()
      return if (min < 60) "$min min" else String.format(Locale.GERMANY, "%d h %02d min", min / 60, min % 60)
    }
  }
}
