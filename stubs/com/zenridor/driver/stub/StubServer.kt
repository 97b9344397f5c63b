package com.zenridor.driver.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.zenridor.driver.api.models.ApiError
import com.zenridor.driver.api.models.AppUpdate
import com.zenridor.driver.api.models.DriverNotification
import com.zenridor.driver.api.models.DriverUser
import com.zenridor.driver.api.models.Load
import com.zenridor.driver.api.models.LoadDriver
import com.zenridor.driver.api.models.LoadOrder
import com.zenridor.driver.api.models.LoadShipment
import com.zenridor.driver.api.models.LoadVehicle
import com.zenridor.driver.api.models.LoadsResponse
import com.zenridor.driver.api.models.LocationBatch
import com.zenridor.driver.api.models.LocationBatchResponse
import com.zenridor.driver.api.models.LocationPoint
import com.zenridor.driver.api.models.LoginRequest
import com.zenridor.driver.api.models.LoginResponse
import com.zenridor.driver.api.models.NotificationsResponse
import com.zenridor.driver.api.models.PushTokenRequest
import com.zenridor.driver.api.models.StatusUpdateRequest
import com.zenridor.driver.api.models.StatusUpdateResponse
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import java.net.InetAddress
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Stand-in for the company's driver API server (the routes of ApiService plus the update
 * manifest), which can't be had here. It keeps companies, drivers, loads, notifications, location
 * points, push tokens and proofs of delivery in memory and answers every call from that state.
 * The company code is the first path segment, e.g. `POST /acme/api/driver/login`.
 */
class StubServer {

    /** A driver account; [tokens] are the bearer tokens currently valid for it. */
    private class Driver(
        val id: Int, val name: String, val email: String, val password: String, val company: String,
    ) {
        val tokens = mutableSetOf<String>()
    }

    private val server = MockWebServer()
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val companies = mutableSetOf<String>()
    private val drivers = linkedMapOf<Int, Driver>()
    private val loads = linkedMapOf<Int, Load>()
    private val loadOwners = mutableMapOf<Int, Int>()
    private val notifications = linkedMapOf<Int, DriverNotification>()
    private val notificationOwners = mutableMapOf<Int, Int>()
    private val points = mutableMapOf<Int, MutableList<LocationPoint>>()
    private val pushTokens = mutableMapOf<Int, MutableList<String>>()
    private val pods = mutableMapOf<Int, Pod>()
    private var nextDriverId = 1
    private var nextLoadId = 101
    private var nextNotificationId = 1

    /** The manifest served at `GET /update.json`; null answers 404. */
    @get:Synchronized @set:Synchronized
    var update: AppUpdate? = null

    /**
     * Starts on 127.0.0.1 at a free port and points the app at it: sets the system properties
     * "zenridor.api.url" = "http://127.0.0.1:PORT/%s/" and
     * "zenridor.update.url" = "http://127.0.0.1:PORT/update.json".
     */
    @Synchronized
    fun start(): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val base = "http://127.0.0.1:${server.port}"
        System.setProperty("zenridor.api.url", "$base/%s/")
        System.setProperty("zenridor.update.url", "$base/update.json")
        return this
    }

    fun shutdown() {
        server.shutdown()
    }

    @Synchronized
    fun addCompany(code: String) {
        companies += code.lowercase()
    }

    /** Adds a driver to [company] and returns the driver's id. */
    @Synchronized
    fun addDriver(company: String, name: String, email: String, password: String): Int {
        val id = nextDriverId++
        drivers[id] = Driver(id, name, email, password, company.lowercase())
        return id
    }

    /**
     * A load assigned to the driver, with an order for [customer], a vehicle, one shipment,
     * pickup and delivery dates; returns its id (ids count from 101).
     */
    @Synchronized
    fun addLoad(
        driverId: Int, loadNumber: String, status: String, origin: String, destination: String,
        customer: String,
    ): Int {
        val driver = drivers.getValue(driverId)
        val id = nextLoadId++
        val pickup = LocalDate.now()
        loads[id] = Load(
            id, loadNumber, origin, destination, status,
            pickupDate = pickup.toString(),
            deliveryDate = pickup.plusDays(2).toString(),
            notes = null,
            order = LoadOrder(id, "ORD-$id", customer),
            shipments = listOf(LoadShipment(id, "$loadNumber-1", customer, 10, "1200", "kg")),
            driver = LoadDriver(driver.id, driver.name, null, null),
            vehicle = LoadVehicle(driverId, "TRK-%03d".format(driverId), "truck", null, null),
            tracking = status == "in_transit",
        )
        loadOwners[id] = driverId
        return id
    }

    /** Adds an unread notification for the driver and returns its id. */
    @Synchronized
    fun addNotification(
        driverId: Int, title: String, body: String, loadId: Int? = null, event: String? = null,
    ): Int {
        val id = nextNotificationId++
        val createdAt = OffsetDateTime.now().toString()
        notifications[id] = DriverNotification(
            id, title, body, event = event, loadId = loadId, createdAt = createdAt, readAt = null,
        )
        notificationOwners[id] = driverId
        return id
    }

    /** Takes the load off its driver, as dispatch does when it gives the load to another. */
    @Synchronized
    fun unassign(loadId: Int) {
        loadOwners -= loadId
    }

    @Synchronized
    fun load(id: Int): Load = loads.getValue(id)

    /** The driver's notifications, newest first. */
    @Synchronized
    fun notifications(driverId: Int): List<DriverNotification> = notifications.values
        .filter { notificationOwners[it.id] == driverId }
        .sortedByDescending { it.id }

    @Synchronized
    fun points(loadId: Int): List<LocationPoint> = points[loadId].orEmpty().toList()

    @Synchronized
    fun pushTokens(driverId: Int): List<String> = pushTokens[driverId].orEmpty().toList()

    @Synchronized
    fun pod(loadId: Int): Pod? = pods[loadId]

    /** Tokens currently valid for that driver. */
    @Synchronized
    fun tokens(driverId: Int): Set<String> = drivers.getValue(driverId).tokens.toSet()

    /** Revokes all of the driver's tokens, as the server would on an expired session. */
    @Synchronized
    fun revokeTokens(driverId: Int) {
        drivers.getValue(driverId).tokens.clear()
    }

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val segments = request.requestUrl?.pathSegments.orEmpty()
        val method = request.method.orEmpty()
        if (segments == listOf("update.json") && method == "GET") {
            return update?.let { json(200, it) } ?: error(404, "No update available.")
        }
        val company = segments.firstOrNull()
        if (company !in companies) return error(404, "Unknown company.")
        if (segments.size < 4 || segments[1] != "api" || segments[2] != "driver") {
            return error(404, "Not found.")
        }
        val route = segments.drop(3)
        if (method == "POST" && route == listOf("login")) return login(company!!, request)

        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.drop(7)
        val driver = drivers.values.firstOrNull { it.company == company && token in it.tokens }
            ?: return error(401, "Unauthenticated.")
        val id = route.getOrNull(1)?.toIntOrNull()
        val path = route.joinToString("/") { if (it.toIntOrNull() == null) it else "{id}" }
        return when ("$method $path") {
            "GET loads" -> {
                val own = loads.values.filter { loadOwners[it.id] == driver.id }
                json(200, LoadsResponse(own, null))
            }
            "PUT loads/{id}/status" -> ownLoad(driver, id)?.let { load ->
                val status = parse<StatusUpdateRequest>(request).status
                val updated = load.copy(status = status, tracking = status == "in_transit")
                loads[load.id] = updated
                json(200, StatusUpdateResponse("Status updated.", updated))
            } ?: error(404, "Load not found.")
            "POST loads/{id}/pod" -> ownLoad(driver, id)?.let { proofOfDelivery(it, request) }
                ?: error(404, "Load not found.")
            "POST loads/{id}/locations" -> ownLoad(driver, id)?.let { load ->
                val batch = parse<LocationBatch>(request)
                points.getOrPut(load.id, ::mutableListOf) += batch.points
                val tracking = load.status == "in_transit"
                json(200, LocationBatchResponse(batch.points.size, tracking, null))
            } ?: error(404, "Load not found.")
            "GET notifications" -> json(200, NotificationsResponse(notifications(driver.id), null))
            "POST notifications/{id}/read" -> {
                val note = notifications[id]?.takeIf { notificationOwners[it.id] == driver.id }
                    ?: return error(404, "Notification not found.")
                if (note.readAt == null) markRead(note)
                json(200, JsonObject())
            }
            "POST notifications/read-all" -> {
                notifications(driver.id).filter { it.readAt == null }.forEach(::markRead)
                json(200, JsonObject())
            }
            "POST push-token" -> {
                val pushToken = parse<PushTokenRequest>(request).token
                if (pushToken != null) pushTokens.getOrPut(driver.id, ::mutableListOf) += pushToken
                json(200, JsonObject())
            }
            "POST logout" -> {
                driver.tokens -= token!!
                json(200, JsonObject())
            }
            else -> error(404, "Not found.")
        }
    }

    private fun login(company: String, request: RecordedRequest): MockResponse {
        val body = parse<LoginRequest>(request)
        val driver = drivers.values.firstOrNull { it.company == company && it.email == body.email }
        if (driver == null || driver.password != body.password) {
            return error(401, "These credentials do not match our records.")
        }
        val token = UUID.randomUUID().toString()
        driver.tokens += token
        val user = DriverUser(driver.id, driver.name, driver.email, "driver")
        return json(200, LoginResponse(token, user, null))
    }

    /** Reads the multipart body; photo and signature count only when they carry bytes. */
    private fun proofOfDelivery(load: Load, request: RecordedRequest): MockResponse {
        val contentType = request.getHeader("Content-Type")?.toMediaTypeOrNull()
        val boundary = contentType?.parameter("boundary")
        val partName = Regex(""";\s*name="([^"]*)"""") // the name parameter, not filename
        val parts = mutableMapOf<String, ByteString>()
        if (boundary != null) {
            MultipartReader(request.body, boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = partName.find(disposition)?.groupValues?.get(1) ?: continue
                    parts[name] = part.body.readByteString()
                }
            }
        }
        val recipient = parts["recipient_name"]?.utf8()?.trim()
        if (recipient.isNullOrEmpty()) return error(422, "The recipient name is required.")
        pods[load.id] = Pod(
            recipient = recipient,
            notes = parts["notes"]?.utf8()?.takeIf { it.isNotBlank() },
            photo = (parts["photo"]?.size ?: 0) > 0,
            signature = (parts["signature"]?.size ?: 0) > 0,
        )
        val updated = load.copy(status = "delivered", tracking = false)
        loads[load.id] = updated
        return json(200, StatusUpdateResponse("Proof of delivery received.", updated))
    }

    private fun ownLoad(driver: Driver, id: Int?): Load? =
        loads[id]?.takeIf { loadOwners[it.id] == driver.id }

    private fun markRead(note: DriverNotification) {
        notifications[note.id] = note.copy(readAt = OffsetDateTime.now().toString())
    }

    private inline fun <reified T> parse(request: RecordedRequest): T =
        gson.fromJson(request.body.readUtf8(), T::class.java)

    private fun json(code: Int, body: Any): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun error(code: Int, message: String): MockResponse = json(code, ApiError(message))
}

/** A proof of delivery as received; [photo] and [signature] tell whether that part had bytes. */
data class Pod(
    val recipient: String,
    val notes: String?,
    val photo: Boolean,
    val signature: Boolean,
)
