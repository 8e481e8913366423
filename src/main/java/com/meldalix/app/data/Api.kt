package com.meldalix.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Thin client over the envelope API at /api/index.php.
 * All calls are suspend functions; call from a coroutine.
 * The session token is sent in the X-Auth-Token header.
 */
object Api {
    const val BASE_URL = "https://portal.example/"

    /** The system property meldalix.api.base points runs and tests at another server. */
    private val ENDPOINT get() = System.getProperty("meldalix.api.base", BASE_URL) + "api/index.php"

    /** Session token, sent with every request when set. */
    @Volatile var token: String? = null

    /**
     * Called when the server rejects a request with 401.
     * MainActivity wires this to wipe the local session and return the
     * user to the login screen.
     */
    @Volatile var onUnauthorized: (() -> Unit)? = null

    /**
     * Write timeout is the longest so large multipart uploads can finish.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * The route travels as the "r" query parameter, and the builder percent-encodes keys and
     * values. For example, url("x", mapOf("id" to "5")) gives ".../api/index.php?r=x&id=5".
     */
    private fun url(route: String, params: Map<String, String> = emptyMap()): String {
        val b = ENDPOINT.toHttpUrl().newBuilder().addQueryParameter("r", route)
        for ((k, v) in params) b.addQueryParameter(k, v)
        return b.build().toString()
    }

    /**
     * header() replaces any earlier value, so no header is duplicated. The token is read once, so
     * one request never mixes two values.
     */
    private fun auth(req: Request.Builder): Request.Builder = req.apply {
        header("User-Agent", "MeldalixApp/2.0 (Android)")
        header("Accept", "application/json")
        token?.let { header("X-Auth-Token", it) }
    }

    /** GET envelope -> data JSONObject */
    suspend fun get(route: String, params: Map<String, String> = emptyMap()): JSONObject =
        execute(auth(Request.Builder().url(url(route, params))).get().build())

    /** POST form-encoded */
    suspend fun post(route: String, fields: List<Pair<String, String>> = emptyList()): JSONObject {
        val body = FormBody.Builder()
        for ((k, v) in fields) body.add(k, v)
        val req = auth(Request.Builder().url(url(route))).post(body.build()).build()
        return execute(req)
    }

    /** POST multipart (for file uploads) */
    suspend fun multipart(route: String,
                          fields: List<Pair<String, String>>,
                          files: List<FilePart>): JSONObject {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((k, v) in fields) mp.addFormDataPart(k, v)
        for (f in files) {
            mp.addFormDataPart(
                f.field, f.fileName,
                f.bytes.toRequestBody(f.mime.toMediaType())
            )
        }
        val req = auth(Request.Builder().url(url(route))).post(mp.build()).build()
        return execute(req)
    }

    /**
     * The blocking OkHttp call is moved off the caller's thread here.
     */
    private suspend fun execute(req: Request): JSONObject = withContext(Dispatchers.IO) {
        // use() closes the response even when reading the body fails.
        val (httpCode, raw) = try {
            client.newCall(req).execute().use { resp ->
                resp.code to (resp.body?.string() ?: "")
            }
        } catch (e: IOException) {
            // Only IOException, which includes timeouts, becomes a connection message. Other
            // exceptions propagate unchanged.
            throw ApiException("تعذّر الاتصال بالسيرفر. تأكد من الإنترنت وحاول مرة ثانية.")
        }
        // Parsing comes before the 401 check, so a 401 with a non-JSON body throws here without
        // calling onUnauthorized.
        val json = try {
            JSONObject(raw)
        } catch (e: Exception) {
            // non-JSON body (HTML error page, empty body, etc.) — give a
            // friendly message instead of a raw JSON parse error
            throw ApiException(
                if (httpCode >= 500) "السيرفر عم يواجه مشكلة ($httpCode). حاول بعد قليل."
                else "رد غير متوقع من السيرفر ($httpCode)."
            )
        }
        // The callback runs before any throw, so the session is cleared even though the caller
        // still gets an exception.
        if (httpCode == 401) onUnauthorized?.invoke()
        // Success is decided by "ok", not the HTTP code. A 200 without ok=true throws, and a
        // missing "ok" counts as failure.
        if (!json.optBoolean("ok", false)) {
            val warnings = json.optJSONArray("warnings").toStringList()
            throw ApiException(json.optString("error", "حدث خطأ"), httpCode, warnings)
        }
        // Never null: a missing "data" gives an empty object.
        json.optJSONObject("data") ?: JSONObject()
    }
}
