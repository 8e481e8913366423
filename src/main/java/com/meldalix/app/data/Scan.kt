/*
 * Holds one scan entry, built from a JSON object by the companion's from. The reasonLabel getter
 * turns the notify_reason code into a user-facing label: an empty code gives an empty label, and
 * any code not listed is shown as is.
 */
package com.meldalix.app.data

import org.json.JSONObject

/** One scan entry. */
data class Scan(
    val id: Int,
    val qrId: Int,
    val qrLabel: String,
    val scannedAt: String,
    val message: String,
    val contact: String,
    val notified: Boolean,
    val reason: String,      // notification reason code, "" when none
) {
    /** User-facing reason for a missed notification. Unknown codes pass through. */
    val reasonLabel: String
        get() = when (reason) {
            "" -> ""
            "owner_disabled" -> "الحساب موقوف"
            "msg_limit" -> "رسائل كثيرة من نفس الزائر"
            "cooldown" -> "فترة انتظار بين التنبيهات"
            "send_failed" -> "فشل الإرسال"
            "no_destination" -> "تيليجرام غير مربوط"
            "user_quiet" -> "أوقات الهدوء"
            "qr_quiet" -> "وضع الهدوء للكود"
            else -> reason
        }

    companion object {
        /**
         * Each property comes from a fixed snake_case key; message, contact and reason read
         * message_text, finder_contact and notify_reason, so those JSON names must stay in step
         * with this mapping.
         */
        fun from(j: JSONObject): Scan = Scan(
            id = j.i("id"),
            qrId = j.i("qr_id"),
            qrLabel = j.s("qr_label"),
            scannedAt = j.s("scanned_at"),
            message = j.s("message_text"),
            contact = j.s("finder_contact"),
            notified = j.b("notified"),
            reason = j.s("notify_reason"),
        )
    }
}
