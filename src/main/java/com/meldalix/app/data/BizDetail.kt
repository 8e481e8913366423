/*
 * Pairs a Biz with a map of text fields and a map of weekly hours, all parsed from one JSON
 * object.
 */
package com.meldalix.app.data

import org.json.JSONObject

/** Biz + textes + horaires. */
data class BizDetail(
    val biz: Biz,
    val text: Map<String, String>,
    val hours: Map<String, String>,
) {
    companion object {
        /**
         * Every one of these eighteen keys becomes an entry in text, keyed by the JSON name
         * itself.
         */
        val TEXT_KEYS = listOf(
            "business_name", "business_category", "business_description",
            "business_address", "phone1", "phone2", "whatsapp_number",
            "email", "website_url", "location_url", "facebook_url",
            "instagram_url", "telegram_url", "tiktok_url", "youtube_url",
            "twitter_url", "linkedin_url", "snapchat_url",
        )
        /**
         * Days run from Saturday to Friday, each English key paired with an Arabic label; from
         * uses only the key.
         */
        val DAYS = listOf(
            "saturday" to "السبت", "sunday" to "الأحد", "monday" to "الإثنين",
            "tuesday" to "الثلاثاء", "wednesday" to "الأربعاء",
            "thursday" to "الخميس", "friday" to "الجمعة",
        )

        fun from(j: JSONObject): BizDetail {
            // working_hours may be absent; then every day maps to an empty string, and hours still
            // has all seven day keys.
            val wh = j.optJSONObject("working_hours")
            return BizDetail(
                biz = Biz.from(j),
                text = TEXT_KEYS.associateWith { s(j, it) },
                hours = DAYS.associate { (d, _) -> d to (wh?.let { s(it, d) } ?: "") },
            )
        }
    }
}
