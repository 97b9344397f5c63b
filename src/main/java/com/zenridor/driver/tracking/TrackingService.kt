/*
 * Starts and stops through the companion's start and stop calls. These write the tracked load ids
 * to SessionManager before starting or stopping the service, and the service rereads the ids on
 * every start and every fix. Fixes arrive on the main thread from the GPS provider and are
 * appended to the in-memory pending map under its own lock. A coroutine on IO then sends them
 * while holding the sending mutex.
 */
package com.zenridor.driver.tracking

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.zenridor.driver.R
import com.zenridor.driver.api.ApiClient
import com.zenridor.driver.api.models.LocationBatch
import com.zenridor.driver.api.models.LocationPoint
import com.zenridor.driver.push.Push
import com.zenridor.driver.utils.SessionManager
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Foreground service that shares the driver's location for the loads in
 * SessionManager.trackedLoadIds. Each fix is queued for every tracked load, and each load's queue
 * goes to the server as one batch; a batch that fails to reach the server stays queued for the
 * next one.
 */
class TrackingService : Service(), LocationListener {

    /**
     * Cancelled in onDestroy, which also abandons any send still in flight.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sending = Mutex()
    /**
     * Maps each load id to its points not yet delivered. The map is touched from the main thread
     * and from IO coroutines, so every access happens inside synchronized(pending).
     */
    private val pending = mutableMapOf<Int, MutableList<LocationPoint>>()
    private lateinit var session: SessionManager
    /**
     * Keeps onStartCommand from registering the listener twice when it runs again, and tells
     * onDestroy whether there is a listener to remove.
     */
    private var listening = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        session = SessionManager(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Push.ensureChannel(this)
        val notification = NotificationCompat.Builder(this, Push.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_zenridor)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Sharing your location with dispatch")
            .setOngoing(true)
            .build()
        // Called first, even when the service is about to stop. A service started with
        // startForegroundService must call startForeground promptly, or Android ends the app.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // An empty set, for example after stop cleared it or on a sticky restart with nothing
        // tracked, stops the service at once.
        if (session.trackedLoadIds.isEmpty()) {
            stopSelf()
        } else if (!listening && hasLocationPermission(this)) {
            // Updates come at most every 10 000 ms and only after at least 10 m of movement. They
            // are delivered on the main looper, so onLocationChanged runs on the main thread.
            getSystemService(LocationManager::class.java)!!
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 10f, this, Looper.getMainLooper())
            listening = true
        }
        // START_STICKY has the system recreate the service after it is killed. The restart calls
        // onStartCommand with a null intent, which is fine because the ids come from
        // SessionManager.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        val point = LocationPoint(
            lat = location.latitude,
            lng = location.longitude,
            accuracy = if (location.hasAccuracy()) location.accuracy else null,
            speed = if (location.hasSpeed()) location.speed else null,
            heading = if (location.hasBearing()) location.bearing else null,
            recordedAt = Instant.ofEpochMilli(location.time).toString()
        )
        val tracked = session.trackedLoadIds
        synchronized(pending) {
            // Example: tracked {7, 9} with pending {7: [a], 12: [b]} becomes {7: [a, p], 9: [p]}.
            // The queue for 12, no longer tracked, is dropped.
            pending.keys.retainAll(tracked)
            tracked.forEach { pending.getOrPut(it) { mutableListOf() }.add(point) }
        }
        scope.launch { sendPending() }
    }

    /** One batch per load; the lock keeps two sends from taking the same points. */
    private suspend fun sendPending() = sending.withLock {
        val code = session.companyCode ?: return@withLock
        // Sends from a copy taken under the lock, so new fixes can be queued while the network
        // calls run.
        val batches = synchronized(pending) { pending.mapValues { it.value.toList() } }
        batches.forEach { (loadId, points) ->
            if (points.isEmpty()) return@forEach
            try {
                // Loads are sent one at a time, and a failure for one load leaves its points
                // queued while the loop moves on. removeAll drops only the points just sent, so
                // fixes added during the call stay for the next send.
                ApiClient.getService(code).sendLocations(session.authHeader, loadId, LocationBatch(points))
                // Whatever the server answered, these points were delivered to it.
                synchronized(pending) { pending[loadId]?.removeAll(points) }
            } catch (_: Exception) {
                // No connection: the points stay queued for the next fix.
            }
        }
    }

    override fun onDestroy() {
        // Only removes the listener if onStartCommand registered it.
        if (listening) getSystemService(LocationManager::class.java)!!.removeUpdates(this)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 4201

        /**
         * Tracks exactly [loadIds]. The service type is location, which Android runs only with
         * location permission, so without it the ids are kept and nothing is shared yet.
         */
        fun start(context: Context, loadIds: Collection<Int>) {
            // Replaces the set rather than adding to it. A running service sees exactly these ids
            // on its next fix, and the repeated start does not register a second listener.
            SessionManager(context).trackedLoadIds = loadIds.toSet()
            if (hasLocationPermission(context)) {
                ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java))
            }
        }

        fun stop(context: Context) {
            // Cleared before stopping, so a sticky restart finds nothing tracked and stops itself.
            SessionManager(context).trackedLoadIds = emptySet()
            context.stopService(Intent(context, TrackingService::class.java))
        }

        /** Stops tracking [loadId]; the service stops with the last load. */
        fun stop(context: Context, loadId: Int) {
            val session = SessionManager(context)
            // Example: with {7, 9} tracked, stopping 9 leaves {7} and the service keeps running.
            // Stopping 7 then leaves an empty set and goes through stop(context).
            val left = session.trackedLoadIds - loadId
            if (left.isEmpty()) stop(context) else session.trackedLoadIds = left
        }

        /**
         * Either precise or approximate location counts as permission.
         */
        fun hasLocationPermission(context: Context): Boolean =
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
    }
}
