package de.alberex.convoy.car

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.util.Base64
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.media.CarAudioRecord
import androidx.car.app.versioning.CarAppApiLevels
import kotlin.math.abs

/**
 * Mikrofonzugriff über das Autodisplay mit CarAudioRecord.
 */
object CarMic {
    private const val TAG = "ConvoyCar"

    /** Der am Autodisplay anliegende CarContext. */
    @Volatile var carContext: CarContext? = null

    @Volatile private var running = false
    private var thread: Thread? = null
    private var focus: AudioFocusRequest? = null

    // Größe eines gesendeten Stücks in Bytes.
    private const val CHUNK_BYTES = 3200

    /** Ob die Auto-App-API-Stufe die Mikrofonaufnahme erlaubt. */
    fun available(): Boolean = (carContext?.carAppApiLevel ?: 0) >= CarAppApiLevels.LEVEL_5

    /**
     * Startet die Aufnahme; jedes volle Stück geht als Base64 an [onChunk].
     * Liefert false, wenn das Mikrofon nicht geöffnet werden konnte.
     * [onEnd] meldet ein Ende der Aufnahme, das nicht über [stop] ausgelöst wurde.
     */
    @Synchronized
    fun start(onChunk: (String) -> Unit, onEnd: () -> Unit): Boolean {
        val ctx = carContext
        Log.d(TAG, "Funk: Auto-Mikrofon starten (Kontext ${ctx != null}, API ${ctx?.carAppApiLevel}, läuft $running)")
        // A second start while recording returns false instead of opening another microphone.
        if (ctx == null || !available() || running) return false

        val record: CarAudioRecord = try {
            CarAudioRecord.create(ctx)
        } catch (e: Exception) {
            Log.w(TAG, "Auto-Mikrofon nicht verfügbar", e)
            return false
        }
        val am = ctx.getSystemService(AudioManager::class.java)
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .build()
            )
            .setOnAudioFocusChangeListener { change ->
                if (change == AudioManager.AUDIOFOCUS_LOSS) stop()
            }
            .build()
        // Focus is stored only if the request did not throw. Otherwise abandonFocus has nothing to
        // release.
        try {
            am?.requestAudioFocus(req)
            focus = req
        } catch (_: Exception) {}
        val held = focus === req

        running = true
        Thread {
            try {
                record.startRecording()
                Log.d(TAG, "Funk: Auto-Mikrofon nimmt auf")
                val buf = ByteArray(512)
                val acc = ByteArray(CHUNK_BYTES)
                var fill = 0
                var sent = 0
                var voiced = 0
                // A newer start() after stop() sets running again; this thread then is no longer
                // the current one and ends.
                while (running && thread === Thread.currentThread()) {
                    val n = record.read(buf, 0, buf.size)
                    // A negative count means the car display closed the microphone.
                    if (n < 0) {
                        Log.d(TAG, "Funk: Auto-Mikrofon am Autodisplay geschlossen"); break
                    }
                    var off = 0
                    while (off < n) {
                        // Copies only what still fits in acc, so one read may fill the end of one
                        // chunk and the start of the next.
                        val c = minOf(n - off, CHUNK_BYTES - fill)
                        System.arraycopy(buf, off, acc, fill, c)
                        fill += c; off += c
                        if (fill == CHUNK_BYTES) {
                            onChunk(Base64.encodeToString(acc, Base64.NO_WRAP))
                            sent++
                            var peak = 0
                            var i = 0
                            while (i < CHUNK_BYTES - 1) {
                                // Reads a signed 16-bit little-endian sample: the low byte is
                                // unsigned and the high byte is sign-extended. For example, bytes
                                // 0x00, 0xFF give -256.
                                val s = ((acc[i].toInt() and 0xFF) or (acc[i + 1].toInt() shl 8))
                                if (abs(s) > peak) peak = abs(s)
                                i += 2
                            }
                            // A chunk counts as voiced if any sample exceeds 800 in magnitude.
                            // This is used only for logging.
                            if (peak > 800) voiced++
                            if (sent % 10 == 0) Log.d(TAG, "Funk: $sent Stücke gesendet, davon $voiced mit Ton")
                            fill = 0
                        }
                    }
                }
                // Restliche Bytes als letztes Stück senden.
                if (fill > 0) onChunk(Base64.encodeToString(acc.copyOf(fill), Base64.NO_WRAP))
            } catch (e: Throwable) {
                Log.w(TAG, "Auto-Mikrofon abgebrochen", e)
            } finally {
                try { record.stopRecording() } catch (_: Exception) {}
                // After stop(), running is already false or this thread no longer the current one,
                // so onEnd fires only when reading ended by itself or failed. Only this recording's
                // own focus is released; a newer recording keeps its running flag and focus.
                val current = thread === Thread.currentThread()
                val wasRunning = running && current
                if (current) running = false
                if (held) abandonFocus(req)
                if (wasRunning) onEnd()
            }
        }.apply { name = "ConvoyCarMic"; thread = this; start() }
        return true
    }

    /** Beendet die Aufnahme; der Thread sendet den Rest und gibt den Fokus frei. */
    fun stop() {
        // Does not wait for the recording thread to finish.
        running = false
        thread = null
    }

    private fun abandonFocus(req: AudioFocusRequest) {
        val ctx = carContext ?: return
        if (focus === req) focus = null
        try {
            ctx.getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(req)
        } catch (_: Exception) {}
    }
}
