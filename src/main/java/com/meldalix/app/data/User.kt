/*
 * Holds an account's profile, Telegram link state and notification settings, built from a JSON
 * object by the companion's from.
 */
package com.meldalix.app.data

import org.json.JSONObject

data class User(
    val id: Int,
    val name: String,
    val email: String,
    val role: String,
    val telegramLinked: Boolean,
    val telegramUsername: String,
    val cooldownSeconds: Int,
    val quietFrom: String,
    val quietTo: String,
) {
    companion object {
        /**
         * Each camelCase property reads its snake_case key; quietFrom and quietTo are kept as the
         * raw strings received.
         */
        fun from(j: JSONObject) = User(
            id = j.i("id"), name = j.s("name"), email = j.s("email"), role = j.s("role"),
            telegramLinked = j.b("telegram_linked"), telegramUsername = j.s("telegram_username"),
            cooldownSeconds = j.i("cooldown_seconds"),
            quietFrom = j.s("quiet_from"), quietTo = j.s("quiet_to"),
        )
    }
}
