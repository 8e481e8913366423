/*
 * Builds the app's only Material 3 theme: a dark colour scheme mapped from the Brand palette, and
 * a typography in which each stock Material style is re-fonted to the Thmanyah family.
 * MeldalixTheme wraps content with both, so any Material component inside it reads these values.
 * It offers no light-mode or dynamic-colour option. The outline role uses Accent's RGB at alpha
 * 0x59 (about 35%), stronger than the roughly 14% Brand.Border used for outlineVariant.
 */
package com.meldalix.app.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.meldalix.app.R

/**
 * Five weights, Light to Black; a style asking for an unlisted weight, such as SemiBold, is drawn
 * with the nearest available face.
 */
val Thmanyah = FontFamily(
    Font(R.font.thmanyah_light, FontWeight.Light),
    Font(R.font.thmanyah_regular, FontWeight.Normal),
    Font(R.font.thmanyah_medium, FontWeight.Medium),
    Font(R.font.thmanyah_bold, FontWeight.Bold),
    Font(R.font.thmanyah_black, FontWeight.Black)
)

// Dark-only color scheme.
private val scheme = darkColorScheme(
    primary = Brand.Accent,
    onPrimary = Brand.OnAccent,
    primaryContainer = Brand.SurfaceHigh,
    onPrimaryContainer = Brand.Text,
    secondary = Brand.Teal,
    onSecondary = Brand.OnAccent,
    tertiary = Brand.Teal,
    background = Brand.Bg,
    onBackground = Brand.Text,
    surface = Brand.Surface,
    onSurface = Brand.Text,
    surfaceVariant = Brand.SurfaceHigh,
    onSurfaceVariant = Brand.Muted,
    error = Brand.Danger,
    outline = Color(0x59A8ADB8),
    outlineVariant = Brand.Border,
    surfaceContainer = Brand.Surface,
    surfaceContainerHigh = Brand.SurfaceHigh,
    surfaceContainerHighest = Brand.SurfaceHigh,
    surfaceContainerLow = Brand.Surface,
)

/** Re-font an M3 style to Thmanyah, inheriting sizes/tracking and optionally overriding its weight. */
private fun th(s: TextStyle, weight: FontWeight? = null) =
    s.copy(fontFamily = Thmanyah, fontWeight = weight ?: s.fontWeight)

/**
 * The default Material 3 styles supply every size, line height and letter spacing; th only swaps
 * the family and, where given, the weight.
 */
private val base = Typography()
/**
 * Headings get Black or Bold and labels Medium, while the body styles pass no weight and keep the
 * base weight. For example, bodyLarge keeps its base size but its line height becomes 26 sp.
 */
private val typography = Typography(
    displayLarge = th(base.displayLarge, FontWeight.Black),
    displayMedium = th(base.displayMedium, FontWeight.Black),
    displaySmall = th(base.displaySmall, FontWeight.Bold),
    headlineLarge = th(base.headlineLarge, FontWeight.Bold),
    headlineMedium = th(base.headlineMedium, FontWeight.Bold),
    headlineSmall = th(base.headlineSmall, FontWeight.Bold),
    titleLarge = th(base.titleLarge, FontWeight.Bold),
    titleMedium = th(base.titleMedium, FontWeight.Bold),
    titleSmall = th(base.titleSmall, FontWeight.Medium),
    // Body copy gets a touch more leading.
    bodyLarge = th(base.bodyLarge).copy(lineHeight = 26.sp),
    bodyMedium = th(base.bodyMedium).copy(lineHeight = 22.sp),
    bodySmall = th(base.bodySmall),
    labelLarge = th(base.labelLarge, FontWeight.Bold).copy(fontSize = 15.sp),
    labelMedium = th(base.labelMedium, FontWeight.Medium),
    labelSmall = th(base.labelSmall, FontWeight.Medium),
)

@Composable
fun MeldalixTheme(content: @Composable () -> Unit) {
    // Always applies the dark scheme whatever the system setting, and the Thmanyah typography to
    // every Material component inside content. Text outside a Surface takes the scheme's light
    // text colour rather than black.
    MaterialTheme(colorScheme = scheme, typography = typography) {
        // Surfaces inside content set their own content colour, which replaces this default for
        // their children.
        CompositionLocalProvider(LocalContentColor provides scheme.onBackground, content = content)
    }
}
