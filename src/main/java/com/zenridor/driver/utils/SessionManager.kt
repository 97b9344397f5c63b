/*
 * Keeps the driver's session in a private SharedPreferences file, with each property reading or
 * writing its key directly. Setters use apply(), which updates memory at once and writes to disk
 * in the background.
 */
package com.zenridor.driver.utils

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("zenridor_driver_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()

    var companyCode: String?
        get() = prefs.getString("company_code", null)
        set(v) = prefs.edit().putString("company_code", v).apply()

    var driverName: String?
        get() = prefs.getString("driver_name", null)
        set(v) = prefs.edit().putString("driver_name", v).apply()

    var driverEmail: String?
        get() = prefs.getString("driver_email", null)
        set(v) = prefs.edit().putString("driver_email", v).apply()

    var trackedLoadIds: Set<Int>
        get() {
            val set = prefs.getStringSet("tracked_load_ids", emptySet()) ?: emptySet()
            // Stored as strings, so entries that do not parse are dropped; {"3","x"} reads back as
            // {3}.
            return set.mapNotNull { it.toIntOrNull() }.toSet()
        }
        set(v) = prefs.edit().putStringSet("tracked_load_ids", v.map { it.toString() }.toSet()).apply()

    /**
     * Both values must be present; a token alone does not count.
     */
    val isLoggedIn: Boolean get() = token != null && companyCode != null
    /**
     * With no token this yields "Bearer " plus an empty string.
     */
    val authHeader: String get() = "Bearer ${token ?: ""}"

    /**
     * Removes every key, tracked load IDs included.
     */
    fun clear() = prefs.edit().clear().apply()
}
