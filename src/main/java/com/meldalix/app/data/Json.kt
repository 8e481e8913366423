package com.meldalix.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list. Order is kept, and non-string entries become their string
 * form.
 */
fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it, "") }
}

/** String value, or "" when missing or null. */
fun JSONObject.s(key: String): String =
    if (isNull(key)) "" else optString(key, "")

/** Boolean value, or false when missing. */
fun JSONObject.b(key: String): Boolean = optBoolean(key, false)

/** Int value, or 0 when missing. */
fun JSONObject.i(key: String): Int = optInt(key, 0)

/** String value, or "" when missing or null. */
@JvmName("sOf")
fun s(j: JSONObject, key: String): String = j.s(key)

/** Boolean value, or false when missing. */
@JvmName("bOf")
fun b(j: JSONObject, key: String): Boolean = j.b(key)

/** Int value, or 0 when missing. */
@JvmName("iOf")
fun i(j: JSONObject, key: String): Int = j.i(key)
