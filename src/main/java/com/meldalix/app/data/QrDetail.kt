package com.meldalix.app.data

import org.json.JSONObject

/**
 * Full QR record: `qr` has the Qr shape; `text` has the editable text/contact
 * fields; `flags` has the boolean switches, keyed by their JSON names.
 */
data class QrDetail(
    val qr: Qr,
    val text: Map<String, String>,
    val flags: Map<String, Boolean>
) {
    companion object {
        /**
         * Map iteration follows this list order, because associateWith keeps insertion order.
         */
        val TEXT_KEYS = listOf(
            "label","note","public_owner_name","public_title","public_description",
            "public_image_url","public_note","public_facebook_url","public_whatsapp_url",
            "card_name","card_phone1","card_phone2","card_phone3","card_phone4",
            "card_email","card_website","card_details","card_location")
        val FLAG_KEYS = listOf(
            "quiet_enabled","show_owner_name","show_title","show_description","show_image",
            "show_note","show_facebook","show_whatsapp","show_business_card","allow_contact")

        fun from(j: JSONObject): QrDetail {
            val qr = Qr.from(j)
            // Every TEXT_KEYS and FLAG_KEYS entry gets a map entry, even when the JSON lacks that
            // field, and JSON fields not listed are dropped.
            val text = TEXT_KEYS.associateWith { j.s(it) }
            val flags = FLAG_KEYS.associateWith { j.b(it) }
            return QrDetail(qr, text, flags)
        }
    }
}
