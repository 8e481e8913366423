package com.meldalix.app.data

/** Result of resolving a scanned QR's text. */
data class Resolve(
    val kind: String,
    val id: Int,
    val url: String,
    val text: String,
)
