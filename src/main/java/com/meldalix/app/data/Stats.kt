package com.meldalix.app.data

/** Dashboard stats. */
data class Stats(
    val qrCount: Int,
    val scans7d: Int,
    val bizCount: Int,
)
