package com.meldalix.app.ui

import android.net.Uri

/**
 * Central navigation route strings. Screens reference these instead of literals so a
 * rename in one place propagates to the graph and every navigation call site.
 * Detail routes embed their id as a path segment.
 */
object Routes {
    const val MAIN = "main"
    const val SCAN = "scan"
    /**
     * Int ids need no encoding, unlike the claim code, so they go straight into the path.
     */
    fun qr(id: Int) = "qr/$id"
    fun biz(id: Int) = "biz/$id"
    /** Builds a claim route for [kind], passing [code] as a URL-encoded query parameter. */
    fun claim(kind: String, code: String = "") = "claim/$kind?code=${Uri.encode(code)}"
}
