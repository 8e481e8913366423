/*
 * Holds one QR record built from JSON using snake_case keys.
 */
package com.meldalix.app.data

import org.json.JSONObject

data class Qr(
    val id: Int, val type: String, val label: String, val token: String, val scanUrl: String,
    val isActive: Boolean, val quietEnabled: Boolean, val lastScanAt: String
) {
    /**
     * Only "item" gets the first label, and every other type gets the second.
     */
    val typeLabel get() = if (type == "item") "غرض" else "سيارة"
    companion object {
        fun from(j: JSONObject) = Qr(
            j.i("id"), j.s("type"), j.s("label"), j.s("token"), j.s("scan_url"),
            j.b("is_active"), j.b("quiet_enabled"), j.s("last_scan_at")
        )
    }
}
