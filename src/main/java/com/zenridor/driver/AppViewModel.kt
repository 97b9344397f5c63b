/*
 * Keeps the driver app's whole UI state in one StateFlow of AppState, and every change writes a
 * modified copy of the current value. init must be called first, because session and appContext
 * are lateinit; it restores a saved login, starts the first refresh and push sync, and checks for
 * an app update. Each network action launches in viewModelScope, builds a service from the stored
 * company code, sends the session's auth header, and writes either the result or a readable error
 * into the state. A 401 from the loads, status or proof-of-delivery calls goes through
 * sessionExpired, which clears the session and resets the state. knownLoadIds and knownAlertIds
 * carry IDs from one poll to the next, so only items that are new since the previous successful
 * response raise a message. After each successful loads refresh, location tracking is matched to
 * the loads that are in transit.
 */
package com.zenridor.driver

import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.zenridor.driver.api.ApiClient
import com.zenridor.driver.api.models.ApiError
import com.zenridor.driver.api.models.Load
import com.zenridor.driver.api.models.LoginRequest
import com.zenridor.driver.api.models.StatusUpdateRequest
import com.zenridor.driver.push.Push
import com.zenridor.driver.tracking.TrackingService
import com.zenridor.driver.utils.SessionManager
import java.io.File
import java.net.UnknownHostException
import java.time.OffsetDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

// Location of the update manifest for the app.
const val UPDATE_INFO_URL = "https://downloads.example/downloads/driver-app.json"

class AppViewModel : ViewModel() {

    /**
     * Only this class writes to the flow; screens collect the read-only state below.
     */
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    /**
     * session and appContext are assigned in init, so any method other than autoRefresh throws
     * UninitializedPropertyAccessException if it runs before init.
     */
    private lateinit var session: SessionManager
    private lateinit var appContext: Context
    /**
     * Holds the most recently launched loads refresh, so autoRefresh can skip a silent poll while
     * a refresh is still running.
     */
    private var loadsJob: Job? = null
    private val gson = Gson()

    /** IDs seen on the previous poll — used to detect newly assigned loads. */
    private var knownLoadIds: Set<Int>? = null
    /** IDs seen on the previous poll — used to detect new notifications. */
    private var knownAlertIds: Set<Int>? = null

    /**
     * The application context is stored rather than the caller's, so the view model keeps no
     * reference to an Activity. The UI calls this from a LaunchedEffect, so it can run more than
     * once, and each run builds a new SessionManager from the saved values.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        session = SessionManager(context)
        if (session.isLoggedIn) {
            _state.value = _state.value.copy(
                isLoggedIn = true,
                driverName = session.driverName ?: "",
                companyCode = session.companyCode ?: ""
            )
            refreshAll()
            // Push sync runs only when a session exists, either here or after a successful login.
            Push.sync(appContext)
        }
        // The update check runs whether or not the driver is logged in, so the prompt can also
        // appear over the login screen.
        checkForUpdate()
    }

    /** Silently check the update manifest for a newer build. */
    fun checkForUpdate() {
        viewModelScope.launch {
            try {
                // If the system property is set, it replaces UPDATE_INFO_URL as the manifest
                // address.
                val response = ApiClient.getService("demo")
                    .appUpdate(System.getProperty("zenridor.update.url") ?: UPDATE_INFO_URL)
                val info = response.body()
                // Offer only builds newer than this one.
                if (response.isSuccessful && info != null &&
                    info.versionCode > BuildConfig.VERSION_CODE &&
                    !info.url.isNullOrBlank()
                ) {
                    // With this build at version code 7, a manifest with versionCode 8 and a
                    // non-blank url is stored; versionCode 7, or a blank url, leaves update
                    // unchanged. The url must be non-blank because the dialog opens it directly.
                    _state.value = _state.value.copy(update = info)
                }
            } catch (_: Exception) {
                // No connectivity / no manifest yet — check again next launch.
            }
        }
    }

    fun dismissUpdate() {
        // This only hides an optional prompt; the UI still shows a required update even when
        // updateDismissed is true.
        _state.value = _state.value.copy(updateDismissed = true)
    }

    fun clearMessage() {
        // The UI calls this after the snackbar for the current message has closed, so the same
        // text can be shown again later.
        _state.value = _state.value.copy(message = null)
    }

    fun clearPodState() {
        // Called when the proof-of-delivery screen closes, so a stale error or completion does not
        // reach the next load's POD screen.
        _state.value = _state.value.copy(
            podError = null,
            podCompletedLoadId = null
        )
    }

    /**
     * The error body is parsed as ApiError JSON. A body that is missing, unreadable or not JSON
     * gives null, and then so does a blank message; in both cases the fallback is used with the
     * HTTP code, for example "Login failed (500)".
     */
    private fun errorMessage(response: Response<*>, fallback: String): String {
        val message = try {
            response.errorBody()?.string()?.let { gson.fromJson(it, ApiError::class.java) }?.message
        } catch (e: Exception) {
            null
        }
        return message?.takeIf { it.isNotBlank() } ?: "$fallback (${response.code()})"
    }

    /** Generic message for any network failure. */
    private fun networkMessage(e: Exception): String =
        "No connection to the server. Check your internet and try again."

    private fun sessionExpired() {
        // Tracking stops before the session is cleared, while the context and session data are
        // still in use.
        TrackingService.stop(appContext)
        session.clear()
        // The poll IDs go back to null so that, after the next login, the first poll does not
        // report every existing load as newly assigned.
        knownLoadIds = null
        knownAlertIds = null
        // A fresh AppState sets isLoggedIn to false, which brings back the login screen. Only the
        // update info is copied over, so a pending update prompt stays visible.
        _state.value = AppState(
            loginError = "You were signed out. Please sign in again.",
            update = _state.value.update
        )
    }

    /** Keep location tracking in sync with the driver's in-transit loads. */
    private fun syncTracking(loads: List<Load>) {
        // For example, load 4 in "in_transit" and load 5 in "delivered" give {4}; every other
        // status is ignored.
        val tracked = loads.asSequence()
            .filter { it.status == "in_transit" }
            .map { it.id }
            .toSet()
        // The tracked set is saved to the session before the service is started or stopped.
        session.trackedLoadIds = tracked
        if (tracked.isEmpty()) {
            TrackingService.stop(appContext)
        } else {
            TrackingService.start(appContext, tracked)
        }
    }

    fun login(companyCode: String, email: String, password: String) {
        // The code is trimmed and lowercased before validation; this form picks the service and is
        // also the value saved to the session.
        val code = companyCode.trim().lowercase()
        // isBlank also rejects input made only of spaces. Validation fails without launching any
        // request.
        if (code.isBlank() || email.isBlank() || password.isBlank()) {
            _state.value = _state.value.copy(loginError = "All fields are required.")
            return
        }
        viewModelScope.launch {
            // Any earlier error is cleared as soon as a new attempt starts.
            _state.value = _state.value.copy(isLoginLoading = true, loginError = null)
            try {
                val service = ApiClient.getService(code)
                val response = service.login(
                    LoginRequest(
                        email = email.trim(),
                        password = password,
                        device = (Build.MANUFACTURER + " " + Build.MODEL).trim().take(90)
                    )
                )
                if (response.isSuccessful) {
                    val body = response.body()
                    val token = body?.token
                    // A success response without a body or with a blank token is treated as a
                    // failed login and shows the server's message if there is one.
                    if (body != null && !token.isNullOrBlank()) {
                        // The session is written before refreshAll, because the refresh calls read
                        // companyCode and authHeader from it.
                        session.token = token
                        session.companyCode = code
                        session.driverName = body.user?.name ?: ""
                        session.driverEmail = body.user?.email ?: ""
                        _state.value = _state.value.copy(
                            isLoggedIn = true,
                            isLoginLoading = false,
                            driverName = body.user?.name ?: "",
                            companyCode = code
                        )
                        refreshAll()
                        Push.sync(appContext)
                    } else {
                        _state.value = _state.value.copy(
                            isLoginLoading = false,
                            loginError = body?.message ?: "Login failed. Check your credentials."
                        )
                    }
                } else {
                    // 401 and 404 get fixed texts; every other failing code uses the server's
                    // error message through errorMessage.
                    val error = when (response.code()) {
                        401 -> "Invalid email or password."
                        404 -> "Company not found. Check your company code."
                        else -> errorMessage(response, "Login failed")
                    }
                    _state.value = _state.value.copy(isLoginLoading = false, loginError = error)
                }
            } catch (e: Exception) {
                // A host lookup failure is reported as an unknown company code; any other
                // exception gets the generic network text.
                val error = if (e is UnknownHostException) {
                    "Company not found. Check your company code."
                } else {
                    networkMessage(e)
                }
                _state.value = _state.value.copy(isLoginLoading = false, loginError = error)
            }
        }
    }

    fun logout() {
        TrackingService.stop(appContext)
        // The code and header are read before session.clear below, so the logout request launched
        // here still carries them even though it runs after the local session is gone.
        val code = session.companyCode
        val header = session.authHeader
        if (code != null) {
            viewModelScope.launch {
                try {
                    ApiClient.getService(code).logout(header)
                } catch (_: Exception) {
                    // Best effort — local session is cleared regardless.
                }
            }
        }
        // The local sign-out does not wait for the server call, and it happens even when no
        // company code was stored.
        session.clear()
        knownLoadIds = null
        knownAlertIds = null
        // Everything except the update info returns to defaults.
        _state.value = AppState(update = _state.value.update)
    }

    fun refreshAll() {
        refreshLoads()
        refreshNotifications()
    }

    /** Background poll: refresh loads and notifications without per-call spinners. */
    fun autoRefresh() {
        // autoRefresh is called from a timer loop, so it returns early if init has not run or
        // nobody is logged in.
        if (!::session.isInitialized || !session.isLoggedIn) return
        // A silent loads refresh is skipped while the previous one is still active; notifications
        // are polled every time.
        if (loadsJob?.isActive != true) refreshLoads(silent = true)
        refreshNotifications(silent = true)
    }

    fun markAlertsRead() {
        val code = session.companyCode ?: return
        // If nothing is unread, the method returns without a request or a state change.
        val unread = _state.value.notifications.any { it.readAt == null }
        if (!unread) return
        val readAt = OffsetDateTime.now().toString()
        // Alerts are marked read locally right away, using the current time in ISO-8601 form, and
        // the server call follows. If the call fails, the local marks stay until the next
        // notifications refresh replaces the list.
        _state.value = _state.value.copy(
            notifications = _state.value.notifications.map {
                if (it.readAt == null) it.copy(readAt = readAt) else it
            }
        )
        viewModelScope.launch {
            try {
                ApiClient.getService(code).readAllNotifications(session.authHeader)
            } catch (_: Exception) {
                // Local alerts are already marked read for this session.
            }
        }
    }

    /**
     * With silent set to true, there is no spinner and a failure keeps the current message instead
     * of showing an error.
     */
    fun refreshLoads(silent: Boolean = false) {
        val code = session.companyCode ?: return
        // Each call replaces loadsJob, so autoRefresh checks only the most recent refresh.
        loadsJob = viewModelScope.launch {
            if (!silent) _state.value = _state.value.copy(isLoadsLoading = true)
            try {
                val response = ApiClient.getService(code).getLoads(session.authHeader)
                if (response.isSuccessful) {
                    val body = response.body()
                    val loads = body?.data.orEmpty()

                    // Detect loads assigned since the last poll and alert the driver.
                    val known = knownLoadIds
                    // On the first poll, known is null and nothing is announced. For example, if
                    // the previous poll held {1, 2} and the response has 1, 2, 3 (assigned) and 4
                    // (delivered), newActive is [3].
                    val newActive = if (known != null) {
                        loads.filter { it.id !in known && it.status !in listOf("delivered", "cancelled") }
                    } else {
                        emptyList()
                    }
                    // The IDs of all loads in the response, whatever their status, become the
                    // baseline for the next poll.
                    knownLoadIds = loads.map { it.id }.toSet()

                    val alert = when {
                        newActive.isEmpty() -> null
                        // One new load shows its loadNumber; two or more show only the count, for
                        // example "3 new loads assigned".
                        newActive.size == 1 -> "New load assigned: #${newActive.first().loadNumber}"
                        else -> "${newActive.size} new loads assigned"
                    }

                    // The new-load alert comes first. Otherwise, a non-silent refresh that returns
                    // an empty list shows the server's message if one was sent. In all other cases
                    // the current message stays.
                    _state.value = _state.value.copy(
                        isLoadsLoading = false,
                        loads = loads,
                        message = alert
                            ?: if (!silent && loads.isEmpty() && !body?.message.isNullOrBlank()) body?.message else _state.value.message
                    )
                    // Tracking is matched to the in-transit loads after every successful loads
                    // response.
                    syncTracking(loads)
                } else if (response.code() == 401) {
                    sessionExpired()
                } else {
                    _state.value = _state.value.copy(
                        isLoadsLoading = false,
                        message = if (silent) _state.value.message else errorMessage(response, "Could not load your loads")
                    )
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoadsLoading = false, message = if (silent) _state.value.message else networkMessage(e))
            }
        }
    }

    /**
     * Unlike loads, a 401 here is not handled separately; any failure only turns off the spinner.
     */
    fun refreshNotifications(silent: Boolean = false) {
        val code = session.companyCode ?: return
        viewModelScope.launch {
            if (!silent) _state.value = _state.value.copy(isNotificationsLoading = true)
            try {
                val response = ApiClient.getService(code).getNotifications(session.authHeader)
                if (response.isSuccessful) {
                    val all = response.body()?.data.orEmpty()
                    val previous = knownAlertIds
                    val newAlerts = if (previous != null) {
                        // An alert counts as new only if its ID was not seen before and it is
                        // still unread. "load.assigned" events are left out because refreshLoads
                        // already shows its own message for newly assigned loads.
                        all.filter { it.id !in previous && it.readAt == null && it.event != "load.assigned" }
                    } else {
                        emptyList()
                    }
                    knownAlertIds = all.map { it.id }.toSet()
                    _state.value = _state.value.copy(
                        notifications = all,
                        isNotificationsLoading = false,
                        message = newAlerts.firstOrNull()?.title ?: _state.value.message
                    )
                } else {
                    _state.value = _state.value.copy(isNotificationsLoading = false)
                }
            } catch (_: Exception) {
                _state.value = _state.value.copy(isNotificationsLoading = false)
            }
        }
    }

    /**
     * A null load is ignored, and a load whose ID is not already in the list is not added.
     */
    private fun replaceLoad(updated: Load?) {
        if (updated == null) return
        _state.value = _state.value.copy(
            loads = _state.value.loads.map { if (it.id == updated.id) updated else it }
        )
    }

    fun updateLoadStatus(loadId: Int, status: String) {
        val code = session.companyCode ?: return
        viewModelScope.launch {
            // updatingLoadId lets the UI show progress on this one load until the request
            // finishes.
            _state.value = _state.value.copy(updatingLoadId = loadId)
            try {
                val response = ApiClient.getService(code)
                    .updateLoadStatus(session.authHeader, loadId, StatusUpdateRequest(status))
                if (response.isSuccessful) {
                    val updated = response.body()?.load
                    replaceLoad(updated)
                    // Starting the trip begins sharing the driver's location for this load.
                    var message = "Status updated."
                    if (status == "in_transit") {
                        // Tracking starts for this load only, with a list of one ID. The
                        // permission check changes only the text the driver sees.
                        TrackingService.start(appContext, listOf(loadId))
                        message = if (TrackingService.hasLocationPermission(appContext)) {
                            "Trip started. Your location is shared with dispatch."
                        } else {
                            "Trip started. Location sharing is off — allow location access to share your position."
                        }
                    }
                    _state.value = _state.value.copy(updatingLoadId = null, message = message)
                    // If the API returned no load, fall back to a refresh.
                    if (updated == null) refreshLoads()
                } else if (response.code() == 401) {
                    sessionExpired()
                } else {
                    _state.value = _state.value.copy(
                        updatingLoadId = null,
                        message = errorMessage(response, "Could not update the load")
                    )
                    // After a rejected update, the list is reloaded so the screen shows the status
                    // the server actually holds.
                    refreshLoads() // Reload to show the server's current state.
                }
            } catch (e: Exception) {
                // On a network failure nothing is reloaded; the list keeps its last known state.
                _state.value = _state.value.copy(updatingLoadId = null, message = networkMessage(e))
            }
        }
    }

    fun submitProofOfDelivery(
        loadId: Int,
        recipientName: String,
        notes: String,
        photo: File?,
        signaturePng: ByteArray?
    ) {
        // Checks run in this order: with no company code the method returns silently, then the
        // recipient name must be given, then at least one of photo or signature.
        val code = session.companyCode ?: return
        if (recipientName.isBlank()) {
            _state.value = _state.value.copy(podError = "Enter the name of the person who received the delivery.")
            return
        }
        if (photo == null && signaturePng == null) {
            _state.value = _state.value.copy(podError = "Add a delivery photo or the recipient's signature.")
            return
        }
        viewModelScope.launch {
            // submittingPodLoadId ties the progress indicator to this load, and any earlier POD
            // error is cleared.
            _state.value = _state.value.copy(submittingPodLoadId = loadId, podError = null)
            try {
                val textType = "text/plain".toMediaType()
                // Each image becomes a multipart part only when it is present; a missing one is
                // passed as null.
                val photoPart = photo?.let {
                    MultipartBody.Part.createFormData(
                        "photo",
                        "delivery.jpg",
                        it.asRequestBody("image/jpeg".toMediaType())
                    )
                }
                val signaturePart = signaturePng?.let {
                    MultipartBody.Part.createFormData(
                        "signature",
                        "signature.png",
                        it.toRequestBody("image/png".toMediaType())
                    )
                }
                // Notes that are empty after trimming are sent as null rather than as an empty
                // text part.
                val response = ApiClient.getService(code).submitProofOfDelivery(
                    session.authHeader,
                    loadId,
                    recipientName.trim().toRequestBody(textType),
                    notes.trim().takeIf { it.isNotEmpty() }?.toRequestBody(textType),
                    null,
                    null,
                    photoPart,
                    signaturePart
                )
                if (response.isSuccessful) {
                    val updated = response.body()?.load
                    replaceLoad(updated)
                    // Tracking stops only for this load; any other tracked loads continue.
                    TrackingService.stop(appContext, loadId)
                    _state.value = _state.value.copy(
                        submittingPodLoadId = null,
                        message = "Delivery completed. Proof of delivery sent to dispatch.",
                        podCompletedLoadId = loadId
                    )
                    // The photo file is deleted only after a successful upload, so after a failure
                    // the same file is still there for a retry.
                    photo?.delete()
                } else if (response.code() == 401) {
                    sessionExpired()
                } else {
                    _state.value = _state.value.copy(
                        submittingPodLoadId = null,
                        podError = errorMessage(response, "Could not send proof of delivery")
                    )
                }
            } catch (e: Exception) {
                // POD failures go to podError and not to message, so they appear on the POD screen
                // instead of in the snackbar.
                _state.value = _state.value.copy(submittingPodLoadId = null, podError = networkMessage(e))
            }
        }
    }
}
