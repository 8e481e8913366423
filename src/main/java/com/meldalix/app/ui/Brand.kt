/*
 * Holds the app's fixed dark palette as ARGB constants: background and surface greys, text tones,
 * a grey accent trio, teal and status colours, then aliases that copy them. Object properties
 * initialize top to bottom, so each alias must stay below the value it copies.
 */
package com.meldalix.app.ui

import androidx.compose.ui.graphics.Color

/** Semantic brand tokens. */
object Brand {
    val Bg = Color(0xFF1A1D23)
    val Surface = Color(0xFF23262D)
    val SurfaceHigh = Color(0xFF2C3038)
    val Text = Color(0xFFEEF0F3)
    val Muted = Color(0xFF9BA1AB)
    val Faint = Color(0xFF6B7078)

    val Accent = Color(0xFFA8ADB8)
    val AccentLight = Color(0xFFD4D7DD)
    val AccentStrong = Color(0xFF6E7480)

    val Teal = Color(0xFF1DD1A1)
    /**
     * Alpha 0x24 (36 of 255, about 14%) over Accent's RGB gives a faint accent-tinted line.
     */
    val Border = Color(0x24A8ADB8)
    val OnAccent = Bg                     // text on accent buttons

    // Aliases so color roles stay semantic.
    val Gold = AccentLight
    val Green = Color(0xFF3A3F4A)
    val GreenLight = AccentStrong
    val Danger = Color(0xFFE5484D)
    val Success = Color(0xFF1DB98F)

    // Lower-case aliases, as the screens name the roles (JVM names kept apart from the upper-case ones).
    @get:JvmName("bgAlias") val bg = Bg
    @get:JvmName("surfaceAlias") val surface = Surface
    @get:JvmName("surfaceHighAlias") val surfaceHigh = SurfaceHigh
    @get:JvmName("textAlias") val text = Text
    @get:JvmName("mutedAlias") val muted = Muted
    @get:JvmName("faintAlias") val faint = Faint
    @get:JvmName("borderAlias") val border = Border
    @get:JvmName("accentAlias") val accent = Accent
    @get:JvmName("onAccentAlias") val onAccent = OnAccent
    @get:JvmName("onSurfaceAlias") val onSurface = Text
    @get:JvmName("onSurfaceSubtleAlias") val onSurfaceSubtle = Muted
    @get:JvmName("goldAlias") val gold = Gold
    /**
     * A new colour: Gold's RGB at alpha 0.14, for soft tinted fills.
     */
    @get:JvmName("goldSoftAlias") val goldSoft = Gold.copy(alpha = 0.14f)
    @get:JvmName("greenAlias") val green = Green
    @get:JvmName("successAlias") val success = Success
}
