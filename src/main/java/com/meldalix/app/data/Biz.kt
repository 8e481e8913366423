/*
 * Holds one business record and builds it from a JSON object, mapping snake_case keys such as
 * business_name and profile_image_url onto camelCase properties.
 */
package com.meldalix.app.data

import org.json.JSONObject

data class Biz(
    val id: Int,
    val token: String,
    val name: String,
    val category: String,
    val publicUrl: String,
    val profileUrl: String,
    val coverUrl: String,
    val scanCount: Int,
    val viewCount: Int,
) {
    companion object {
        /**
         * Each property is read by a fixed key through s or i; name, category, profileUrl and
         * coverUrl use keys that differ from their property names.
         */
        fun from(j: JSONObject) = Biz(
            id = i(j, "id"),
            token = s(j, "token"),
            name = s(j, "business_name"),
            category = s(j, "business_category"),
            publicUrl = s(j, "public_url"),
            profileUrl = s(j, "profile_image_url"),
            coverUrl = s(j, "cover_image_url"),
            scanCount = i(j, "scan_count"),
            viewCount = i(j, "view_count"),
        )
    }
}
