package com.meldalix.app.data

import android.content.Context

/**
 * Persists the session token across app launches. With `persist = false`,
 * [save] clears the stored token but still sets the in-memory one.
 */
object Session {
    private const val PREFS = "meldalix_session"
    private const val KEY_TOKEN = "token"

    /** The stored token, or null if none is stored. */
    fun load(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    /** Sets the live token in memory and (only if [persist]) stores it; otherwise
     *  removes any stored token. */
    fun save(ctx: Context, token: String?, persist: Boolean = true) {
        // The trailing apply() writes in the background and does not wait for the disk.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            // A null token or persist = false removes the stored key, so the next load returns
            // null.
            if (token != null && persist) putString(KEY_TOKEN, token) else remove(KEY_TOKEN)
        }.apply()
        // This runs even when nothing is stored, so the token stays live until the process ends.
        Api.token = token
    }
}
