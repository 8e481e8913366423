package com.meldalix.app.data

/** A ready-made button icon: its key and the label shown for it. */
data class Preset(val key: String, val label: String)
