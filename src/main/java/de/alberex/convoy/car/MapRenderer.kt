/*
 * Draws the convoy map on the car's screen. When the host hands over a surface, a VirtualDisplay
 * is created on it, and a Presentation on that display shows a MapLibre MapView with a CarHud
 * overlay; a Choreographer loop then redraws at most every FRAME_INTERVAL ms. Each CarBridge
 * change runs onState, which loads the style when its version moved, turns member reports into
 * timed Tracks, restyles layers and pushes route and place sources. frame() interpolates every
 * track, fills the car and label sources, places edge markers and, in FOLLOW mode, eases the
 * camera toward followTarget. Map, style, image keys and JSON caches belong to one surface and one
 * style: release() drops them all, and each style load empties them before setupLayers runs again.
 */
package de.alberex.convoy.car

import android.app.Presentation
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.widget.FrameLayout

import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.expressions.Expression.eq
import org.maplibre.android.style.expressions.Expression.get
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillExtrusionLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory.circleBlur
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleOpacity
import org.maplibre.android.style.layers.PropertyFactory.circlePitchAlignment
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.fillColor
import org.maplibre.android.style.layers.PropertyFactory.fillExtrusionBase
import org.maplibre.android.style.layers.PropertyFactory.fillExtrusionColor
import org.maplibre.android.style.layers.PropertyFactory.fillExtrusionHeight
import org.maplibre.android.style.layers.PropertyFactory.fillExtrusionOpacity
import org.maplibre.android.style.layers.PropertyFactory.fillOpacity
import org.maplibre.android.style.layers.PropertyFactory.iconAllowOverlap
import org.maplibre.android.style.layers.PropertyFactory.iconAnchor
import org.maplibre.android.style.layers.PropertyFactory.iconIgnorePlacement
import org.maplibre.android.style.layers.PropertyFactory.iconImage
import org.maplibre.android.style.layers.PropertyFactory.iconTranslate
import org.maplibre.android.style.layers.PropertyFactory.iconTranslateAnchor
import org.maplibre.android.style.layers.PropertyFactory.lineBlur
import org.maplibre.android.style.layers.PropertyFactory.lineCap
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineJoin
import org.maplibre.android.style.layers.PropertyFactory.lineOpacity
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.layers.PropertyFactory.visibility
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Zeichnet die Karte für Android Auto selbst: MapLibre rendert in eine [Presentation]
 * auf einem [VirtualDisplay], das direkt in die vom Auto gelieferte Fläche schreibt.
 * Darüber liegen die Bedienelemente aus [CarHud], der Zustand kommt über [CarBridge].
 */
class MapRenderer(
    private val carContext: CarContext,
    lifecycle: Lifecycle,
) : SurfaceCallback {

    /** Die Ansichten der Android-Auto-Anwendung, solange wir selbst zeichnen. */
    interface Screens {
        /**
         * Called by the HUD's write action; while screens is null the HUD's write, search and
         * panel callbacks do nothing.
         */
        fun openWrite()
        fun openSearch()

        /** Baut die aktuelle Vorlage neu auf. */
        fun refreshTemplate()
    }

    /**
     * FOLLOW is the start mode and is entered again only through recenter(); scroll and pinch
     * switch to FREE, and overview() switches to OVERVIEW, where every new state refits the
     * camera.
     */
    enum class Mode { FOLLOW, OVERVIEW, FREE }

    /**
     * These view objects belong to one surface: onSurfaceAvailable fills them, and release() sets
     * every one back to null.
     */
    private var presentation: Presentation? = null
    private var mapView: MapView? = null
    private var map: MapLibreMap? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var art: CarArt? = null
    private var hud: CarHud? = null
    /**
     * Set from outside; the HUD's write, search and panel callbacks and every mode change go
     * through it.
     */
    var screens: Screens? = null

    // Größe der Fläche sowie der sichtbare und der stabile Bereich.
    private var width = 0
    private var height = 0
    /**
     * visible keeps an area reported earlier across surface changes; it is filled with the whole
     * surface only while still empty.
     */
    private var visible = Rect()
    private var stable = Rect()

    /**
     * Readable from outside, changed only through setMode so the HUD and the template follow each
     * change.
     */
    var mode = Mode.FOLLOW
        private set

    /** Vom Fahrer gewählte Zoomverschiebung im Folgemodus. */
    private var zoomOffset = 0.0

    /**
     * Replaced on each new surface by the asset font, or DEFAULT_BOLD when loading it fails.
     */
    private var labelFont: Typeface = Typeface.DEFAULT

    /**
     * Both are compared with CarBridge.styleVersion, and -1 stands for none; loadingStyleVersion
     * marks a request in flight so onState does not issue the same load again for every state.
     */
    private var loadedStyleVersion = -1
    private var loadingStyleVersion = -1
    /**
     * The route is pushed to its source only when CarBridge.routeVersion differs; loadStyle sets
     * -1 so a fresh style gets the route again.
     */
    private var drawnRouteVersion = -1
    /**
     * String form of the last theme applied to the style; applyTheme skips when the new one equals
     * it.
     */
    private var styledThemeKey = ""

    /**
     * Image keys already added to the current style, so ensureLabel adds each label image once;
     * emptied whenever the style goes away, because images belong to the style.
     */
    private val images = mutableSetOf<String>()

    /** Laufende Bewegung je Mitspieler zwischen zwei gemeldeten Positionen. */
    private val tracks = HashMap<String, Track>()

    /**
     * from and to are the poses at the start and end of one movement, start is the uptime when it
     * began, and duration is its length in ms (1 for a placement without gliding); updated is the
     * uptime of the report that created it and sets the next movement's length.
     */
    private class Track(
        val from: CarShapes.Pose,
        val to: CarShapes.Pose,
        val start: Long,
        val duration: Long,
        val updated: Long,
    )

    /** Der Zoom, den die Kamera gerade zeigt; er läuft dem Sollwert sanft nach. */
    private var shownZoom = 16.3

    /** Solange gesetzt, zeichnet der Bildtakt weiter. */
    private var running = false
    /**
     * Last camera pushed by the follow loop; setting it to null makes the next follow frame move
     * the camera even if nothing seems to have changed.
     */
    private var lastCamera: CameraPosition? = null
    /**
     * Smoothed bearing and tilt that the follow loop eases toward the target, like shownZoom.
     */
    private var shownBearing = 0.0
    private var shownTilt = 0.0
    /**
     * Uptime of the last drawn frame, compared against FRAME_INTERVAL.
     */
    private var lastFrame = 0L

    /** Bis zu diesem Zeitpunkt läuft eine Kamerafahrt, das Nachführen pausiert so lange. */
    private var cameraBusyUntil = 0L

    /**
     * Posts itself again on every vsync while running is set, but draws only when at least
     * FRAME_INTERVAL ms have passed; at 60 Hz, with about 16.7 ms between callbacks, that is every
     * second callback, about 30 frames per second. Clearing running or removing the callback ends
     * the loop.
     */
    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (!running) return
            val now = SystemClock.uptimeMillis()
            if (now - lastFrame >= FRAME_INTERVAL) {
                lastFrame = now
                try {
                    frame(now)
                } catch (e: Exception) {
                    // Ein einzelnes Bild darf niemals den Bildtakt abreißen lassen.
                    Log.w(TAG, "Bild übersprungen", e)
                }
            }
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /**
     * Kept in a field so removeListener gets the same function instance that addListener received.
     */
    private val listener: () -> Unit = { onState() }

    init {
        // The surface callback and the state listener are registered on create; on destroy the
        // listener goes first, then the map and display are released.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                carContext.getCarService(AppManager::class.java).setSurfaceCallback(this@MapRenderer)
                CarBridge.addListener(listener)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                CarBridge.removeListener(listener)
                release()
            }
        })
    }

    // ----- Die Zeichenfläche der Android Auto bereitstellen -------------------------------

    override fun onSurfaceAvailable(container: SurfaceContainer) {
        // Without a surface nothing is set up. release() first tears down what a previous surface
        // created, so only one VirtualDisplay and one Presentation exist at a time.
        val surface = container.surface ?: return
        Log.d(TAG, "Fläche ${container.width}x${container.height} dpi=${container.dpi}")
        release()

        // Surface size in pixels; width stays 0 until a surface arrives, which fitAll checks.
        width = container.width
        height = container.height
        if (visible.isEmpty) visible = Rect(0, 0, width, height)

        // Any failure during setup releases whatever was created so far, leaving the renderer
        // inert until the next surface.
        try {
            // Wichtig vor jeder anderen Nutzung der MapLibre-Klassen.
            MapLibre.getInstance(carContext)

            // Das VirtualDisplay schreibt direkt in die Fläche des Autos,
            // darauf läuft die Presentation mit der Karte.
            val virtualDisplay = carContext.getSystemService(DisplayManager::class.java)
                .createVirtualDisplay(
                    "ConvoyCarMap",
                    width,
                    height,
                    container.dpi,
                    surface,
                    // Nur die eigenen Inhalte werden auf dem VirtualDisplay gezeigt.
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                )
            // Stored right away so release() can free the display even if a later step throws.
            this.virtualDisplay = virtualDisplay

            val display = virtualDisplay.display
            // The Presentation's context carries the virtual display's metrics; CarArt gets its
            // densityDpi, and updateEdges reads its density.
            val presentation = Presentation(carContext, display)
            val context = presentation.context

            // The icon font falls back to the default typeface if the asset cannot be loaded.
            val iconTypeface = try {
                Typeface.createFromAsset(
                    context.assets,
                    "fonts/MaterialCommunityIcons.ttf",
                )
            } catch (e: Exception) {
                Typeface.DEFAULT
            }
            art = CarArt(context.resources.displayMetrics.densityDpi, iconTypeface)

            // Schrift der Namensschilder, ersatzweise fett.
            labelFont = try {
                Typeface.createFromAsset(context.assets, "fonts/Inter_500Medium.ttf")
            } catch (e: Exception) {
                Typeface.DEFAULT_BOLD
            }

            // Children are drawn in insertion order: the map first, then the HUD added by CarHud
            // on top.
            val root = FrameLayout(context)

            // MapLibre im TextureView-Modus.
            val options = MapLibreMapOptions.createFromAttributes(context).textureMode(true)
            // The map view is created with texture mode set on the options.
            val mapView = MapView(context, options)
            root.addView(
                mapView,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
            )

            // Die Bedienelemente liegen über der Karte.
            hud = CarHud(context, root, object : CarHud.Actions {
                override fun zoom(delta: Double) = this@MapRenderer.zoom(delta)
                override fun recenter() = this@MapRenderer.recenter()
                override fun overview() = this@MapRenderer.overview()
                override fun openWrite() = screens?.openWrite() ?: Unit
                override fun openSearch() = screens?.openSearch() ?: Unit
                override fun mode() = this@MapRenderer.mode
                override fun panelChanged() = screens?.refreshTemplate() ?: Unit
            })

            presentation.setContentView(root)
            presentation.show()
            this.presentation = presentation
            this.mapView = mapView

            // The MapView lifecycle is driven by hand: create, start and resume here, then pause,
            // stop and destroy in release().
            mapView.onCreate(null)
            // Begrenzt die Bildrate der Karte.
            mapView.setMaximumFps(30)
            mapView.onStart()
            mapView.onResume()

            // The map arrives asynchronously; until then map is null, and onState, frame and the
            // input handlers return early. Resetting both style versions makes the following
            // onState load a style into this new map.
            mapView.getMapAsync { m ->
                map = m
                m.uiSettings.isLogoEnabled = false
                m.uiSettings.isAttributionEnabled = false
                m.uiSettings.isCompassEnabled = false

                // Neue Karte: der Stil muss neu geladen werden.
                loadedStyleVersion = -1
                loadingStyleVersion = -1
                onState()
            }

            // The HUD learns the whole surface and is laid out in the stable area if known,
            // otherwise the visible one.
            hud?.setSurface(Rect(0, 0, width, height))
            hud?.layout(uiArea())

            // The frame loop starts last, once map view and HUD exist.
            running = true
            Choreographer.getInstance().postFrameCallback(frameCallback)
        } catch (e: Exception) {
            Log.e(TAG, "Karte konnte nicht starten", e)
            release()
        }
    }

    /**
     * Clearing lastCamera makes the follow loop push the camera again, with padding derived from
     * the new area.
     */
    override fun onVisibleAreaChanged(visibleArea: Rect) {
        visible = Rect(visibleArea)
        lastCamera = null
        // Solange kein stabiler Bereich gemeldet wurde, gilt der sichtbare.
        if (stable.isEmpty) hud?.layout(visible)
    }

    /**
     * The stable area takes precedence in uiArea, so the HUD is laid out again on every change and
     * the camera is pushed anew.
     */
    override fun onStableAreaChanged(stableArea: Rect) {
        stable = Rect(stableArea)
        lastCamera = null
        hud?.layout(uiArea())
    }

    /** Bereich für Bedienelemente und Kamera-Padding: der stabile, sonst der sichtbare. */
    private fun uiArea(): Rect = if (stable.isEmpty) visible else stable

    /**
     * Everything tied to the surface is freed; a later onSurfaceAvailable builds it again.
     */
    override fun onSurfaceDestroyed(container: SurfaceContainer) {
        release()
    }

    // ----- Eingaben ----------------------------------------------------------------------------

    override fun onClick(x: Float, y: Float) {
        // Taps go to the HUD alone, which decides what was hit.
        hud?.click(x, y)
    }

    override fun onScroll(distanceX: Float, distanceY: Float) {
        // Ein offenes Panel scrollt, sonst wird die Karte frei verschoben.
        if (hud?.panelOpen == true) {
            hud?.scrollPanel(distanceY)
            return
        }
        // Panning leaves FOLLOW or OVERVIEW; the map is moved opposite to the reported scroll
        // distances.
        val m = map ?: return
        setMode(Mode.FREE)
        m.scrollBy(-distanceX, -distanceY, 0)
    }

    /**
     * The pinch factor becomes a zoom step in powers of two around the focus point: factor 2 gives
     * ln 2 / ln 2 = +1 level, factor 0.5 gives −1.
     */
    override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
        val m = map ?: return
        setMode(Mode.FREE)
        m.moveCamera(
            CameraUpdateFactory.zoomBy(
                ln(scaleFactor.toDouble()) / ln(2.0),
                Point(focusX.toInt(), focusY.toInt()),
            ),
        )
    }

    /** Im Folgemodus wird nur die Zoomverschiebung gemerkt, sonst die Kamera direkt gezoomt. */
    fun zoom(delta: Double) {
        // In FOLLOW the offset is added to the base zoom in followTarget and reached by the frame
        // smoothing; it stays within −4 to +2.5, so three steps of +1 stop at 2.5. In other modes
        // the camera zooms by delta over 350 ms.
        if (mode == Mode.FOLLOW) {
            zoomOffset = (zoomOffset + delta).coerceIn(-4.0, 2.5)
            return
        }
        map?.animateCamera(CameraUpdateFactory.zoomBy(delta), 350)
    }

    /** Zurück in den Folgemodus auf das eigene Fahrzeug. */
    fun recenter() {
        // The mode is set before the checks, so without an own track or a map only the mode
        // changes.
        lastCamera = null
        val m = map
        setMode(Mode.FOLLOW)
        val me = currentPose(myId()) ?: return
        if (m == null) return
        val target = followTarget(me)
        shownZoom = target.zoom
        shownBearing = target.bearing
        shownTilt = target.tilt
        // Shown zoom, bearing and tilt jump to the target, so the smoothing continues from where
        // the 800 ms animation ends; cameraBusyUntil lets it resume 50 ms after that.
        m.animateCamera(
            CameraUpdateFactory.newCameraPosition(target),
            800,
        )
        // Während der Animation pausiert das Nachführen im Bildtakt.
        cameraBusyUntil = SystemClock.uptimeMillis() + 850
    }

    fun showMenu() {
        hud?.showMenu()
    }

    /**
     * False while there is no HUD.
     */
    fun panelOpen(): Boolean = hud?.panelOpen == true

    fun closePanels() {
        hud?.closePanels()
    }

    /**
     * Switches to OVERVIEW and fits every position; onState keeps refitting while the mode holds.
     */
    fun overview() {
        setMode(Mode.OVERVIEW)
        fitAll(animated = true)
    }

    /**
     * Repeating the current mode does nothing; otherwise the HUD is updated and the template
     * rebuilt.
     */
    private fun setMode(m: Mode) {
        if (mode == m) return
        mode = m
        hud?.update(CarBridge.state)
        // Die Vorlage hängt vom Modus ab und wird neu aufgebaut.
        screens?.refreshTemplate()
    }

    // ----- Der Zustand kommt, und wir zeichnen -----------------------------------------------

    private fun onState() {
        // Runs for each CarBridge change and after every style load.
        val m = map ?: return

        // Solange der passende Stil nicht geladen ist, wird nur dieser angefordert.
        val style = this.style
        // While a load for the wanted version is in flight, nothing new is requested; its callback
        // calls onState again.
        if (loadedStyleVersion != CarBridge.styleVersion || style == null) {
            if (loadingStyleVersion != CarBridge.styleVersion) loadStyle(m)
            return
        }

        val state = CarBridge.state
        val now = SystemClock.uptimeMillis()

        // Je Mitspieler werden nur Start, Ziel und Dauer der Bewegung gemerkt;
        // die aktuelle Lage rechnet der Bildtakt daraus.
        val live = HashSet<String>()
        // Members without lat or lng are skipped and, since they never reach live, lose their
        // track below.
        for (member in state.members) {
            val lat = member.lat ?: continue
            val lng = member.lng ?: continue
            live.add(member.id)

            val previous = tracks[member.id]

            // Ohne gemeldete Fahrtrichtung gilt die zuletzt bekannte.
            val to = CarShapes.Pose(lat, lng, member.heading ?: previous?.to?.heading ?: 0.0)
            // A first report creates a still track: from equals to, and the duration is 1 ms.
            if (previous == null) {
                tracks[member.id] = Track(to, to, now, 1L, now)
            } else if (previous.to.lat != to.lat || previous.to.lng != to.lng || previous.to.heading != to.heading) {
                // Die neue Bewegung beginnt an der gerade gezeigten Lage.
                val here = poseAt(previous, now)
                // Bei einem großen Sprung wird das Fahrzeug direkt versetzt statt bewegt.
                val jump = abs(here.lat - to.lat) > JUMP_DEGREES || abs(here.lng - to.lng) > JUMP_DEGREES
                // The glide length follows the time since the previous change, clamped to 400–2000
                // ms: changes every 1000 ms give 1 s glides, every 100 ms give 400 ms, every 5 s
                // give 2 s. A report that repeats the pose leaves the track alone, so updated
                // keeps its older time.
                val step = if (jump) 1L else (now - previous.updated).coerceIn(400L, 2000L)
                // Example: shown at lat 50.0000 with a new report at 50.0020, the difference 0.002
                // exceeds 0.0015, so the track starts at the target itself and the car is placed
                // there within 1 ms.
                tracks[member.id] = Track(if (jump) to else here, to, now, step, now)
            }
            // Each positioned member's label image is made sure to exist before frame() refers to
            // its key.
            ensureLabel(style, member, state.theme)
        }
        // Tracks of members that vanished or lost their position are dropped, so frame() draws
        // them no more.
        tracks.keys.retainAll(live)

        // Farben, Formen und Sichtbarkeit der Linien setzen wir direkt am Stil.
        applyTheme(style, state.theme)
        // Places are rebuilt on every state from destination and stop.
        updatePlaces(style, state)

        // Comparing versions avoids rebuilding the route JSON on each state.
        if (drawnRouteVersion != CarBridge.routeVersion) {
            drawnRouteVersion = CarBridge.routeVersion
            style.getSourceAs<GeoJsonSource>(SRC_ROUTE)?.setGeoJson(lineJson(CarBridge.route))
        }

        // The HUD gets the new state after the map sources are updated.
        hud?.update(state)

        // Each state in OVERVIEW refits the camera over 900 ms, so moving members stay in view.
        if (mode == Mode.OVERVIEW) fitAll(animated = true)
    }

    /** Ein Bild: Fahrzeuge, Randmarken und Kamera nachführen. */
    private fun frame(now: Long) {
        // Nothing is drawn without a map or a loaded style; style is null during a load.
        val m = map ?: return
        val style = this.style ?: return
        val state = CarBridge.state
        // The zoom is read once per frame and passed to CarShapes for every car.
        val zoom = m.cameraPosition.zoom

        // cars and centers are filled by CarShapes.add; names holds one point per other member,
        // carrying the key of its label image.
        val cars = JSONArray()
        val centers = JSONArray()
        val names = JSONArray()
        // Das eigene Fahrzeug zuletzt, damit es oben liegt.
        for (member in state.members.sortedBy { if (it.me) 1 else 0 }) {
            // Members without a track, such as those never positioned, are skipped.
            val track = tracks[member.id] ?: continue
            val pose = poseAt(track, now)
            CarShapes.add(member, pose, zoom, state.theme.markerSize, cars, centers)
            if (!member.me) {
                // labelKey matches the key ensureLabel added, so the symbol layer finds the image.
                names.put(feature(pose.lng, pose.lat, JSONObject().put("icon", labelKey(member, state.theme))))
            }
        }

        // Edge markers are recomputed every frame from the interpolated poses.
        updateEdges(m, state, now)

        // Die Quellen werden nur bei einer tatsächlichen Änderung neu gesetzt.
        val shapeJson = collection(cars)
        // Only the shape JSON is compared; centers and labels are pushed together with it and
        // never on their own.
        if (shapeJson != lastCarsJson) {
            lastCarsJson = shapeJson

            style.getSourceAs<GeoJsonSource>(SRC_CAR_SHAPES)?.setGeoJson(shapeJson)
            style.getSourceAs<GeoJsonSource>(SRC_CAR_CENTERS)?.setGeoJson(collection(centers))
            style.getSourceAs<GeoJsonSource>(SRC_LABELS)?.setGeoJson(collection(names))
        }

        // Following waits for recenter's animation, and stops in FREE or OVERVIEW.
        if (mode == Mode.FOLLOW && now >= cameraBusyUntil) {
            currentPose(myId(), now)?.let { me ->
                val target = followTarget(me)

                // Zoom, Richtung und Neigung laufen dem Sollwert schrittweise nach.
                shownZoom += (target.zoom - shownZoom) * 0.15
                if (abs(target.zoom - shownZoom) < 0.003) shownZoom = target.zoom
                shownBearing = lerpAngle(shownBearing, target.bearing, 0.08)
                // angleDiff takes the shorter arc: for 350° and 10° it gives 20°, not 340°.
                if (angleDiff(shownBearing, target.bearing) < 0.05) shownBearing = target.bearing
                shownTilt += (target.tilt - shownTilt) * 0.10
                if (abs(target.tilt - shownTilt) < 0.05) shownTilt = target.tilt

                // The target position comes unsmoothed from the interpolated pose; only zoom,
                // bearing and tilt ease.
                val camera = CameraPosition.Builder()
                    .target(target.target)
                    .zoom(shownZoom)
                    .bearing(shownBearing)
                    .tilt(shownTilt)
                    .padding(target.padding)
                    .build()

                // Nur bewegen, wenn sich die Kamera merklich ändert.
                if (!sameCamera(lastCamera, camera)) {
                    // Remembered so later frames with no real change skip moveCamera.
                    lastCamera = camera
                    m.moveCamera(CameraUpdateFactory.newCameraPosition(camera))
                }
            }
        }
    }

    /** Randmarken für Mitspieler außerhalb des sichtbaren Ausschnitts. */
    private fun updateEdges(m: MapLibreMap, state: CarState, now: Long) {
        // Without a HUD there is nowhere to show markers.
        val hud = this.hud ?: return
        // In der Übersicht sind alle ohnehin zu sehen.
        if (mode == Mode.OVERVIEW) {
            hud.setEdges(emptyList())
            return
        }
        // If the HUD reports an empty area, the markers set before are left as they are.
        val area = hud.edgeArea()
        if (area.width() <= 0 || area.height() <= 0) return
        // Center of the area, start of the line toward each off-screen member.
        val cx = area.exactCenterX()
        val cy = area.exactCenterY()
        val out = ArrayList<CarHud.Edge>()
        for (member in state.members) {
            if (member.me) continue
            val track = tracks[member.id] ?: continue
            val pose = poseAt(track, now)
            // Uses the same interpolated pose as the drawn car, so marker and car agree.
            val p = m.projection.toScreenLocation(LatLng(pose.lat, pose.lng))
            // Members inside the area, borders included, get no marker.
            if (p.x >= area.left && p.x <= area.right && p.y >= area.top && p.y <= area.bottom) continue
            val dx = p.x - cx
            val dy = p.y - cy
            // Die Marke sitzt dort, wo die Linie von der Mitte zum Fahrzeug den Rand schneidet.
            val tx = if (dx == 0f) Float.MAX_VALUE else ((if (dx > 0) area.right else area.left) - cx) / dx
            val ty = if (dy == 0f) Float.MAX_VALUE else ((if (dy > 0) area.bottom else area.top) - cy) / dy
            // The smaller fraction is the border hit first; with t 0.5 the marker sits at (800,
            // 270).
            val t = min(tx, ty)
            // Initialen aus den ersten zwei Namensteilen.
            val initials = member.name
                .split(" ").filter { it.isNotEmpty() }
                .take(2).joinToString("") { it.take(1).uppercase() }
                .ifEmpty { "?" }
            // Angle in degrees from atan2 with 0 pointing right and y growing downward, about 4.3°
            // in the example; initials of "red fox" are "RF", and a name of only spaces gives "?".
            out.add(CarHud.Edge(
                member.id, cx + t * dx, cy + t * dy,
                Math.toDegrees(Math.atan2(dy.toDouble(), dx.toDouble())).toFloat(),
                CarArt.parse(member.color), initials,
                "${member.name} · ${formatDistance(member.distanceM)}",
            ))
        }
        // Zu dicht beieinanderliegende Marken werden nach unten versetzt, höchstens bis an den Rand.
        val scale = presentation?.context?.resources?.displayMetrics?.density ?: 1f
        // Sorted top to bottom, each marker closer than 64 dp to the one before it (measured after
        // that one moved) is put 64 dp below it, at most at area.bottom. With density 2, markers
        // at y 100 and 150 on the same x are 50 px apart, so the second moves to 228; x never
        // changes.
        val packed = out.sortedBy { it.y }.toMutableList()
        for (i in 1 until packed.size) {
            val e = packed[i]
            val above = packed[i - 1]
            val gap = Math.hypot((e.x - above.x).toDouble(), (e.y - above.y).toDouble()).toFloat()
            if (gap < 64f * scale) {
                packed[i] = CarHud.Edge(
                    e.id, e.x, (above.y + 64f * scale).coerceAtMost(area.bottom.toFloat()),
                    e.angle, e.color, e.initials, e.label,
                )
            }
        }
        hud.setEdges(packed)
    }

    // ----- Kamera ----------------------------------------------------------------------------

    /** Die Kameraposition, der das Nachführen folgt. */
    private fun followTarget(me: CarShapes.Pose): CameraPosition {
        // Builds the camera the follow loop eases toward, from the own pose, the theme, navigation
        // and the usable area.
        val state = CarBridge.state
        val theme = state.theme
        val nav = state.nav
        // Navigation counts only when nav exists and is active.
        val navActive = nav?.active == true
        // Racing themes and active navigation both turn the map with the car's heading.
        val racing = theme.racing || navActive

        // Mit aktiver Navigation wird mindestens 45 Grad geneigt.
        val pitch = if (navActive) theme.followPitch.coerceAtLeast(45.0) else theme.followPitch

        // Im Rennmodus und bei Navigation zeigt die Karte in Fahrtrichtung, sonst nach Norden.
        val bearing = if (racing) {
            me.heading
        } else {
            0.0
        }

        // Das Padding ergibt sich aus dem nutzbaren Bereich und den Einzügen der Bedienelemente.
        val hud = this.hud
        // Padding is taken from the stable area, or else the visible one, plus the HUD insets, all
        // in surface pixels.
        val viewport = uiArea()
        val left = viewport.left.toDouble()
        // Right padding is the strip right of the area plus the HUD's right inset.
        val right = (width - viewport.right + (hud?.rightInset ?: 0)).toDouble()
        val top = (viewport.top + (hud?.topInset ?: 0)).toDouble()
        // Bottom stays at least 40 px below top, even if insets would cross.
        val bottom = (viewport.bottom - (hud?.bottomInset ?: 0))
            .toDouble().coerceAtLeast(top + 40.0)
        // Bei geneigter Karte sitzt das eigene Fahrzeug weiter unten.
        val referenceFraction = if (pitch > 0.0) 0.68 else 0.50
        // Example: top 0, bottom 600, tilted map: the reference point is 0 + 600 × 0.68 = 408,
        // flat map 300.
        val reference = top + (bottom - top) * referenceFraction
        val bottomPadding = height - bottom
        // The top padding is chosen so the padded band's middle lands on reference: padding 216
        // with bottom 600 leaves 216..600, whose center is 408, where MapLibre puts the target.
        val shiftedTarget = (reference * 2.0 - bottom).coerceAtLeast(0.0)

        // Navigation wins over the tilted case, and a flat map zooms out the most.
        val baseZoom = when {
            navActive -> NAV_ZOOM
            pitch > 0.0 -> 16.3
            else -> 15.8
        }

        // The driver's offset is clamped to MIN_ZOOM..MAX_ZOOM: 16.6 + 2.5 = 19.1 becomes 19.0.
        return CameraPosition.Builder()
            .target(LatLng(me.lat, me.lng))
            .zoom((baseZoom + zoomOffset).coerceIn(MIN_ZOOM, MAX_ZOOM))
            .bearing(bearing)
            .tilt(pitch)
            .padding(left, shiftedTarget, right, bottomPadding)
            .build()
    }

    /**
     * Returns early before a surface exists (width 0) or when there is no position and no
     * destination.
     */
    private fun fitAll(animated: Boolean) {
        val m = map ?: return
        if (width == 0) return
        val state = CarBridge.state

        val points = mutableListOf<LatLng>()
        for (member in state.members) {
            val lat = member.lat
            val lng = member.lng
            if (lat != null && lng != null) points.add(LatLng(lat, lng))
        }
        // The destination is fitted along with the members.
        state.destination?.let { points.add(LatLng(it.lat, it.lng)) }
        if (points.isEmpty()) return

        val hud = this.hud

        // Bounds padding adds 48 px beyond the usable area and HUD insets on each side; a lone
        // point uses zoom 14, north up and flat.
        val update = when {
            // Ein einzelner Punkt wird mit festem Zoom gezeigt.
            points.size == 1 -> CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder().target(points[0]).zoom(14.0).bearing(0.0).tilt(0.0).build(),
            )
            else -> CameraUpdateFactory.newLatLngBounds(
                LatLngBounds.Builder().includes(points).build(), 0.0, 0.0,
                uiArea().left + 48,
                uiArea().top + (hud?.topInset ?: 0) + 48,
                width - uiArea().right + (hud?.rightInset ?: 0) + 48,
                height - uiArea().bottom + (hud?.bottomInset ?: 0) + 48,
            )
        }
        if (animated) {
            m.animateCamera(update, 900)
        } else {
            m.moveCamera(update)
        }

        // The next follow frame pushes its camera anew, and shown bearing and tilt start from the
        // north-up flat view the fit set.
        lastCamera = null
        shownBearing = 0.0
        shownTilt = 0.0
    }

    /**
     * A missing previous camera or target counts as changed. The tolerances are 0.0000002° in
     * position (about 2 cm of latitude), 0.002 zoom levels and 0.05° in bearing and tilt; the
     * padding must match exactly.
     */
    private fun sameCamera(a: CameraPosition?, b: CameraPosition): Boolean {
        if (a == null) return false
        val target = a.target ?: return false
        val other = b.target ?: return false
        return abs(target.latitude - other.latitude) < 0.0000002 &&
            abs(target.longitude - other.longitude) < 0.0000002 &&
            abs(a.zoom - b.zoom) < 0.002 &&
            angleDiff(a.bearing, b.bearing) < 0.05 &&
            abs(a.tilt - b.tilt) < 0.05 &&
            a.padding.contentEquals(b.padding)
    }

    // ----- Zustände --------------------------------------------------------------------------

    private fun myId(): String? = CarBridge.state.members.firstOrNull { it.me }?.id

    /**
     * Null when there is no id or no track for it; now defaults to the current uptime.
     */
    private fun currentPose(id: String?, now: Long = SystemClock.uptimeMillis()): CarShapes.Pose? {
        if (id == null) return null
        val track = tracks[id] ?: return null
        return poseAt(track, now)
    }

    /**
     * Linear interpolation over the track: from lat 50.000 to 50.002, starting at 1000 ms and
     * lasting 1000 ms, at 1500 ms f is 0.5 and lat 50.001. Times before start or after the end
     * clamp to the endpoints.
     */
    private fun poseAt(t: Track, now: Long): CarShapes.Pose {
        // With duration 1, f reaches 1 one millisecond after start, which turns a track into a
        // plain placement.
        val f = ((now - t.start).toDouble() / t.duration).coerceIn(0.0, 1.0)
        return CarShapes.Pose(
            t.from.lat + (t.to.lat - t.from.lat) * f,
            t.from.lng + (t.to.lng - t.from.lng) * f,
            lerpAngle(t.from.heading, t.to.heading, f),
        )
    }

    // ----- Stil, Schichten, Beschriftungen ---------------------------------------------------

    private var style: Style? = null

    /** Lädt den Stil aus der App oder ersatzweise den Standardstil. */
    private fun loadStyle(m: MapLibreMap) {
        // The version is captured now so the callback can tell whether it is already out of date.
        val version = CarBridge.styleVersion
        loadingStyleVersion = version

        // Bilder und Quellen gehören zum alten Stil und werden neu angelegt.
        style = null
        // Dropping style, image keys and caches makes frame() pause and makes the next state
        // rebuild theme, labels and route on the new style; lastCarsJson can never equal a
        // collection string, so all three car sources are refilled.
        images.clear()
        lastCarsJson = ""
        styledThemeKey = ""
        drawnRouteVersion = -1

        // Without JSON from CarBridge the FALLBACK_STYLE URI is loaded.
        val json = CarBridge.styleJson
        Log.d(TAG, "Lade Kartenstil v$version (${if (json != null) "von der App" else "Ersatz"})")
        val builder = if (json != null) Style.Builder().fromJson(json) else Style.Builder().fromUri(FALLBACK_STYLE)

        // setStyle finishes asynchronously; more state changes may arrive in the meantime.
        m.setStyle(builder) { loadedStyle ->
            if (version != CarBridge.styleVersion) {
                // Der Stil hat sich seit dem Auftrag erneut geändert. Was hier fertig wurde,
                // ist bereits veraltet, also weiter zum nächsten.
                loadingStyleVersion = -1
                onState()
                return@setStyle
            }
            // Sources and layers are added before style is set, so onState and frame never see a
            // style without them.
            setupLayers(loadedStyle)
            loadedStyleVersion = version
            style = loadedStyle
            onState()
        }
    }

    /** Die feste Schichtfolge legen wir nur einmal im Stil an, der Zustand fließt später ein. */
    private fun setupLayers(s: Style) {
        // Sources start empty; onState and frame fill them, and applyTheme sets the colors and
        // widths.
        s.addSource(GeoJsonSource(SRC_ROUTE, lineJson(emptyList())))
        s.addSource(GeoJsonSource(SRC_PLACES, collection(JSONArray())))
        s.addSource(GeoJsonSource(SRC_CAR_CENTERS, collection(JSONArray())))
        s.addSource(GeoJsonSource(SRC_CAR_SHAPES, collection(JSONArray())))
        s.addSource(GeoJsonSource(SRC_LABELS, collection(JSONArray())))

        // Unterste Reihe: der Schein der Route.
        s.addLayer(
            LineLayer(LAYER_ROUTE_GLOW, SRC_ROUTE).withProperties(
                lineCap(Property.LINE_CAP_ROUND),
                lineJoin(Property.LINE_JOIN_ROUND),
                lineOpacity(0.25f),
                lineBlur(6f),
            ),
        )

        // Dunkle Breite unter der farbigen Linie.
        s.addLayer(
            LineLayer(LAYER_ROUTE_CASING, SRC_ROUTE).withProperties(
                lineCap(Property.LINE_CAP_ROUND),
                lineJoin(Property.LINE_JOIN_ROUND),
            ),
        )
        s.addLayer(
            LineLayer(LAYER_ROUTE, SRC_ROUTE).withProperties(
                lineCap(Property.LINE_CAP_ROUND),
                lineJoin(Property.LINE_JOIN_ROUND),
            ),
        )

        // Der Schein unter jedem Wagen.
        s.addLayer(
            CircleLayer(LAYER_CAR_GLOW, SRC_CAR_CENTERS).withProperties(
                circleColor(get("color")),
                circleBlur(1f),
                circleOpacity(Expression.product(get("glowOpacity"), get("opacity"))),
                circlePitchAlignment(Property.PITCH_MAP),
            ),
        )

        // The 3D extrusion and the flat fill draw the same shapes; applyTheme shows only one of
        // them.
        s.addLayer(
            FillExtrusionLayer(LAYER_CARS_3D, SRC_CAR_SHAPES).withProperties(
                fillExtrusionColor(get("color")),
                fillExtrusionBase(get("base")),
                fillExtrusionHeight(get("height")),
                fillExtrusionOpacity(1f),
            ),
        )
        // Fill color comes from each feature's color property.
        s.addLayer(
            FillLayer(LAYER_CARS_FILL, SRC_CAR_SHAPES).withProperties(
                fillColor(get("color")),
                // Die Kabine bekommt eine feste Deckkraft.
                fillOpacity(
                    Expression.switchCase(
                        eq(get("part"), "cabin"),
                        Expression.literal(0.75),
                        get("opacity"),
                    ),
                ),
            ),
        )
        // Only features whose part is body get an outline.
        s.addLayer(
            LineLayer(LAYER_CARS_OUTLINE, SRC_CAR_SHAPES).withFilter(eq(get("part"), "body"))
                .withProperties(lineWidth(2f)),
        )

        // Ziel und Zwischenstopp über den Wagen.
        s.addLayer(
            SymbolLayer(LAYER_PLACES, SRC_PLACES).withProperties(
                iconImage(get("icon")),
                iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                iconAllowOverlap(true),
                iconIgnorePlacement(true),
            ),
        )

        // Namensschilder ganz oben.
        s.addLayer(
            SymbolLayer(LAYER_LABELS, SRC_LABELS).withProperties(
                iconImage(get("icon")),
                iconAnchor(Property.ICON_ANCHOR_TOP),
                iconTranslateAnchor(Property.ICON_TRANSLATE_ANCHOR_VIEWPORT),
                iconAllowOverlap(true),
                iconIgnorePlacement(true),
            ),
        )
    }

    /**
     * Restyles only when the theme's string form changed since the last call.
     */
    private fun applyTheme(s: Style, t: CarTheme) {
        val key = t.toString()
        if (key == styledThemeKey) return
        styledThemeKey = key
        // Without CarArt, the layers keep their current look.
        val a = art ?: return

        // Alte Namensschilder gelten nicht mehr und werden beim nächsten Zustand neu gemalt.
        images.removeAll { it.startsWith(LABEL_PREFIX) }

        // Both pins are added again on each theme change with the current accent colors.
        s.addImage(ICON_DEST, a.pin(CarArt.parse(t.accent), "flag-checkered", t.racing))
        s.addImage(ICON_STOP, a.pin(CarArt.parse(t.accent2), "map-marker-radius", t.racing))

        // Mit Schein wird die Route ohne dunkle Umrandung gezeichnet und umgekehrt.
        s.getLayer(LAYER_ROUTE_GLOW)?.setProperties(
            lineColor(t.route),
            lineWidth((t.routeWidth * 4).toFloat()),
            visibility(if (t.routeGlow) Property.VISIBLE else Property.NONE),
        )
        s.getLayer(LAYER_ROUTE_CASING)?.setProperties(
            lineColor("#0B1A33"),
            lineWidth((t.routeWidth + 4).toFloat()),
            visibility(if (t.routeGlow) Property.NONE else Property.VISIBLE),
        )
        s.getLayer(LAYER_ROUTE)?.setProperties(
            lineColor(t.route),
            lineWidth(t.routeWidth.toFloat()),
        )
        s.getLayer(LAYER_CAR_GLOW)?.setProperties(
            circleRadius((t.markerSize * 0.80).toFloat()),
        )
        // 3D cars depend on the theme's follow pitch alone, so navigation's forced 45° tilt does
        // not switch them.
        val use3d = t.followPitch > 0.0
        s.getLayer(LAYER_CARS_3D)?.setProperties(
            visibility(if (use3d) Property.VISIBLE else Property.NONE),
        )
        s.getLayer(LAYER_CARS_FILL)?.setProperties(
            visibility(if (use3d) Property.NONE else Property.VISIBLE),
        )
        s.getLayer(LAYER_CARS_OUTLINE)?.setProperties(
            lineColor(if (t.racing) "#0A0A0C" else "#0E1116"),
            visibility(if (use3d) Property.NONE else Property.VISIBLE),
        )

        // Labels are moved down by 45 % of the marker size in screen pixels: markerSize 40 gives
        // 18.
        s.getLayer(LAYER_LABELS)?.setProperties(
            iconTranslate(arrayOf(0f, (t.markerSize * 0.45).toFloat())),
        )
    }

    /**
     * The key holds every input that changes the image (id, name hash, color, staleness, racing),
     * so any change yields a new key and a new image.
     */
    private fun labelKey(m: CarMember, t: CarTheme) =
        "$LABEL_PREFIX${m.id}-${m.name.hashCode()}-${m.color.lowercase()}-${m.stale}-${t.racing}"

    /**
     * Adds the label image once per key.
     */
    private fun ensureLabel(s: Style, m: CarMember, t: CarTheme) {
        // Das eigene Fahrzeug bekommt kein Namensschild.
        if (m.me) return
        val a = art ?: return
        val key = labelKey(m, t)
        if (key in images) return

        // Racing labels of fresh members use the member color; all others use the theme border.
        val fill = if (t.racing && !m.stale) m.color else t.border
        s.addImage(
            key,
            a.label(
                m.name,
                CarArt.parse(fill),
                CarArt.parse(t.labelBackground),
                CarArt.parse(t.labelText),
                if (t.racing) 4f else 11f,
                labelFont,
                m.stale,
            ),
        )
        images.add(key)
    }

    /**
     * No destination and no stop give an empty collection, which clears the pins.
     */
    private fun updatePlaces(s: Style, state: CarState) {
        val features = JSONArray()
        state.destination?.let {
            features.put(feature(it.lng, it.lat, JSONObject().put("icon", ICON_DEST)))
        }
        state.stop?.let {
            features.put(feature(it.lng, it.lat, JSONObject().put("icon", ICON_STOP)))
        }
        s.getSourceAs<GeoJsonSource>(SRC_PLACES)?.setGeoJson(collection(features))
    }

    /**
     * Last car shape JSON pushed; frame() compares against it to skip unchanged updates.
     */
    private var lastCarsJson = ""

    /**
     * Stops the frame loop first so frame() never touches a destroyed map. Calling it twice is
     * harmless, since every step checks for null.
     */
    private fun release() {
        running = false
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        hud?.release()
        hud = null
        try {
            // The MapView is paused, stopped and destroyed in that order; exceptions here are
            // ignored.
            mapView?.onPause()
            mapView?.onStop()
            mapView?.onDestroy()
        } catch (e: Exception) {
            // Fehler beim Herunterfahren werden ignoriert.
        }
        try {
            presentation?.dismiss()
        } catch (e: Exception) {
        }
        // The display is released after the Presentation that used it has been dismissed.
        virtualDisplay?.release()
        // The style versions are not reset here; the next getMapAsync callback does that.
        mapView = null
        map = null
        style = null
        presentation = null
        virtualDisplay = null
        images.clear()
        lastCarsJson = ""
        styledThemeKey = ""
    }

    companion object {
        /**
         * Log tag used for every message of this renderer.
         */
        private const val TAG = "ConvoyCar"
        /**
         * Loaded by loadStyle when CarBridge offers no style JSON.
         */
        private const val FALLBACK_STYLE = "https://tiles.openfreemap.org/styles/dark"

        /**
         * Bounds for the follow zoom, including the driver's offset.
         */
        private const val MIN_ZOOM = 10.0
        private const val MAX_ZOOM = 19.0

        // Zoom im Folgemodus bei aktiver Navigation.
        private const val NAV_ZOOM = 16.6

        /**
         * Source ids shared by setupLayers, onState, frame and updatePlaces.
         */
        private const val SRC_ROUTE = "convoy-route"
        private const val SRC_PLACES = "convoy-places"
        private const val SRC_CAR_CENTERS = "convoy-car-centers"
        private const val SRC_CAR_SHAPES = "convoy-car-shapes"
        private const val SRC_LABELS = "convoy-labels"

        /**
         * Layer ids; applyTheme looks the layers up by these.
         */
        private const val LAYER_ROUTE_GLOW = "convoy-route-glow"
        private const val LAYER_ROUTE_CASING = "convoy-route-casing"
        private const val LAYER_ROUTE = "convoy-route-line"
        private const val LAYER_CAR_GLOW = "convoy-cars-glow"
        private const val LAYER_CARS_FILL = "convoy-cars-fill"
        private const val LAYER_CARS_3D = "convoy-cars-3d"
        private const val LAYER_CARS_OUTLINE = "convoy-cars-outline"
        private const val LAYER_PLACES = "convoy-places"
        private const val LAYER_LABELS = "convoy-labels"

        /**
         * Image ids of the destination and stop pins; the place features refer to them.
         */
        private const val ICON_DEST = "convoy-dest"
        private const val ICON_STOP = "convoy-stop"
        /**
         * applyTheme uses this prefix to forget label keys.
         */
        private const val LABEL_PREFIX = "label-"

        // Mindestabstand zwischen zwei Bildern in Millisekunden.
        private const val FRAME_INTERVAL = 30L

        // Ab dieser Abweichung in Grad wird ein Fahrzeug versetzt statt bewegt.
        private const val JUMP_DEGREES = 0.0015

        /**
         * The distance text comes from CarHud.distText.
         */
        fun formatDistance(m: Double?): String = CarHud.distText(m)

        /** Betrag des kleinsten Winkels zwischen zwei Richtungen in Grad. */
        fun angleDiff(a: Double, b: Double): Double =
            abs(((b - a) % 360.0 + 540.0) % 360.0 - 180.0)

        /** Interpoliert zwei Richtungen über den kürzeren Weg, Ergebnis in [0, 360). */
        fun lerpAngle(a: Double, b: Double, f: Double): Double {
            // Example: lerpAngle(350, 10, 0.5) gives d = −340, wrapped to 20, so 350 + 10 = 360,
            // returned as 0.
            var d = (b - a) % 360.0
            // Kotlin's % keeps the sign of the dividend, so d starts in (−360, 360) and these two
            // steps bring it into [−180, 180].
            if (d > 180.0) d -= 360.0
            if (d < -180.0) d += 360.0
            // Adding 360 before the second % keeps negative sums inside [0, 360).
            return ((a + d * f) % 360.0 + 360.0) % 360.0
        }

        /**
         * GeoJSON positions list longitude before latitude, which is why lng comes first.
         */
        private fun feature(lng: Double, lat: Double, props: JSONObject): JSONObject =
            JSONObject()
                .put("type", "Feature")
                .put(
                    "geometry",
                    JSONObject().put("type", "Point").put("coordinates", JSONArray().put(lng).put(lat)),
                )
                .put("properties", props)

        /**
         * Serialized to a string, as setGeoJson and the comparison in frame() expect.
         */
        private fun collection(features: JSONArray): String =
            JSONObject().put("type", "FeatureCollection").put("features", features).toString()

        private fun lineJson(coords: List<DoubleArray>): String {
            // Fewer than two points form no line, so an empty collection clears the route.
            if (coords.size < 2) return collection(JSONArray())
            val line = JSONArray()
            for (c in coords) {
                // The first two values of each array form one position; any further values are
                // dropped.
                line.put(JSONArray().put(c[0]).put(c[1]))
            }
            val feature = JSONObject()
                .put("type", "Feature")
                .put("geometry", JSONObject().put("type", "LineString").put("coordinates", line))
                .put("properties", JSONObject())
            return collection(JSONArray().put(feature))
        }
    }

}
