/*
 * Holds a named group and its list of presets.
 */
package com.meldalix.app.data

data class PresetGroup(val group: String, val items: List<Preset>)
