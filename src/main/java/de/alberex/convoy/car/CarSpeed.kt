package de.alberex.convoy.car

import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.Speed
import androidx.car.app.versioning.CarAppApiLevels
import androidx.core.content.ContextCompat

/**
 * Fahrzeuggeschwindigkeit aus der Car-Hardware (ab Car-App-API-Stufe 3).
 * Wechsel zwischen Halt und Fahrt werden sofort an [CarBridge] gemeldet.
 */
object CarSpeed {
    private const val TAG = "ConvoyCar"
    /** Unter der Grenze (~5.4 km/h) gilt das Auto als geparkt. */
    private const val MOVING_MPS = 1.5f

    /**
     * Written in the listener, possibly read on other threads.
     */
    @Volatile
    var metersPerSecond: Float? = null
        private set
    /**
     * Unknown speed counts as parked.
     */
    val parked get() = (metersPerSecond ?: 0f) < MOVING_MPS

    /**
     * Starts parked, so the first moving reading reports departure.
     */
    private var wasParked = true

    private val listener = OnCarDataAvailableListener<Speed> { data ->
        val v = data.rawSpeedMetersPerSecond
        // Any non-success status clears the speed, which reads as parked.
        metersPerSecond = if (v.status == CarValue.STATUS_SUCCESS) v.value else null
        if (parked != wasParked) {
            wasParked = parked
            CarBridge.poke() // Halt/Abfahrt sofort melden
        }
    }

    fun start(ctx: CarContext) {
        // Below level 3 no listener is added and the speed stays unknown.
        if (ctx.carAppApiLevel < CarAppApiLevels.LEVEL_3) return
        try {
            ctx.getCarService(CarHardwareManager::class.java).carInfo
                .addSpeedListener(ContextCompat.getMainExecutor(ctx), listener)
        } catch (e: Exception) {
            Log.w(TAG, "Geschwindigkeit nicht verfügbar", e)
        }
    }

    fun stop(ctx: CarContext) {
        try { ctx.getCarService(CarHardwareManager::class.java).carInfo.removeSpeedListener(listener) } catch (_: Exception) {}
        // After stop, parked reads true, and the first moving reading after a restart reports
        // departure.
        metersPerSecond = null
        wasParked = true
    }
}
