/*
 * Describes one bio-link button, with constructor defaults for a new button, and builds one from
 * JSON. from never sets newIcon, newPopupImage or removePopupImage, so parsed buttons keep null
 * and false there.
 */
package com.meldalix.app.data

import org.json.JSONObject

/**
 * Bouton bio-link.
 */
data class BizButton(
    val uid: Long = System.nanoTime(),
    val title: String = "",
    val color: String = "#054239",
    val emoji: String = "🔗",
    val iconType: String = "emoji",
    val iconValue: String = "",
    val iconUrl: String = "",
    val action: String = "link",
    val url: String = "",
    val popupImage: String = "",
    val popupImageUrl: String = "",
    val copyText: String = "",
    val note: String = "",
    val newIcon: ByteArray? = null,
    val newPopupImage: ByteArray? = null,
    val removePopupImage: Boolean = false,
) {
    companion object {
        /**
         * uid is not read from JSON, so each parsed button gets a fresh System.nanoTime() value. A
         * blank color, emoji, icon_type or action falls back to the constructor default; for
         * example, an empty color becomes #054239.
         */
        fun from(j: JSONObject) = BizButton(
            title = s(j, "title"),
            color = s(j, "color").ifBlank { "#054239" },
            emoji = s(j, "emoji").ifBlank { "🔗" },
            iconType = s(j, "icon_type").ifBlank { "emoji" },
            iconValue = s(j, "icon_value"),
            iconUrl = s(j, "icon_url"),
            action = s(j, "action").ifBlank { "link" },
            url = s(j, "url"),
            popupImage = s(j, "popup_image"),
            popupImageUrl = s(j, "popup_image_url"),
            copyText = s(j, "copy_text"),
            note = s(j, "note"),
        )
    }
}
