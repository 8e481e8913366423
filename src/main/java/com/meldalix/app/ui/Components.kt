/*
 * Shared Compose building blocks for the screens: a labelled text field, accent and retry buttons,
 * cards, tinted notices, a stat box, a pill, and empty, error and loading placeholders. None of
 * them keeps its own state. Field shows whatever `value` the caller passes and reports edits
 * through `onChange`, and the buttons only forward taps. Colours come from `Brand`, and most of
 * the containers share one rounded shape, so cards and notices on a screen look alike. ErrorBox is
 * built from Notice and adds a retry button, which lets a failed load show its message and a way
 * to try again.
 */
package com.meldalix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.meldalix.app.R

/**
 * Shared by Notice, SectionCard, StatBox and the default of AppCard, so changing it changes the
 * corners of all of them together.
 */
private val cardShape = RoundedCornerShape(16.dp)

/** Labelled text field; input past [maxLength] is cut off. */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboard: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    placeholder: String? = null,
    maxLength: Int = Int.MAX_VALUE,
    singleLine: Boolean = true,
) {
    // The field is controlled: it shows `value`, and each edit passes through `take(maxLength)`
    // before reaching the caller. With maxLength 7, pasting "#FF00AA11" delivers "#FF00AA". The
    // default Int.MAX_VALUE cuts nothing. The placeholder slot is only built when a placeholder
    // string is given.
    OutlinedTextField(
        value, { onChange(it.take(maxLength)) }, modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it, color = Brand.faint) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = singleLine,
        shape = RoundedCornerShape(14.dp),
    )
}

@Composable
fun MeldalixLogo(modifier: Modifier = Modifier) {
    // "Meldalix" is the content description that accessibility services read for the logo image.
    Image(painterResource(R.drawable.logo_meldalix), "Meldalix", modifier)
}

/** Tinted message box; [error] shows it in the danger colour. */
@Composable
fun Notice(text: String, error: Boolean = false) {
    // One tint drives both layers: the fill at 12% alpha and the border at 40%. The text stays in
    // Brand.text, so error and normal notices differ only in colour.
    val tint = if (error) Brand.Danger else Brand.Teal
    Text(
        text,
        Modifier.fillMaxWidth().background(tint.copy(alpha = 0.12f), cardShape)
            .border(1.dp, tint.copy(alpha = 0.4f), cardShape).padding(12.dp),
        color = Brand.text,
    )
}

/** Full-width accent button; while [loading] it shows a spinner and takes no taps. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Loading also disables the button, so further taps during a request never reach onClick. The
    // fixed 52dp height keeps the button the same size when its label is swapped for the spinner.
    Button(
        onClick, modifier.fillMaxWidth().height(52.dp), enabled = enabled && !loading,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Brand.accent, contentColor = Brand.onAccent),
    ) {
        // A 22dp spinner in the content colour replaces the label while loading.
        if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = Brand.onAccent, strokeWidth = 2.dp)
        else Text(text)
    }
}

@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's content runs inside this Column, so ColumnScope modifiers such as weight work,
    // and children are spaced 8dp apart.
    Column(
        modifier.fillMaxWidth().background(Brand.surface, cardShape).border(1.dp, Brand.border, cardShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
fun AppCard(onClick: () -> Unit, shape: Shape = cardShape, content: @Composable ColumnScope.() -> Unit) {
    // `clickable` comes before `padding`, so the whole card, padding included, reacts to taps.
    // Unlike SectionCard, it adds no spacing between children, and its shape can be overridden for
    // both the background and the border.
    Column(
        Modifier.fillMaxWidth().background(Brand.surface, shape).border(1.dp, Brand.border, shape)
            .clickable(onClick = onClick).padding(14.dp),
        content = content,
    )
}

@Composable
fun StatBox(label: String, value: String, modifier: Modifier = Modifier) {
    // The value is drawn large in gold above a small muted label, both centred horizontally.
    Column(
        modifier.background(Brand.surface, cardShape).padding(vertical = 14.dp, horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, style = MaterialTheme.typography.headlineSmall, color = Brand.gold)
        Text(label, style = MaterialTheme.typography.bodySmall, color = Brand.muted)
    }
}

@Composable
fun Pill(text: String, color: Color) {
    // RoundedCornerShape(50) rounds the corners at 50 percent, which gives the pill fully round
    // ends whatever its size.
    Text(
        text, Modifier.background(color, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = Brand.text, style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
fun EmptyState(title: String, subtitle: String) {
    // The title is centred over a muted subtitle, with 32dp of padding above and below.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(subtitle, color = Brand.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** The error message with a retry button. */
@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) {
    // The error-tinted Notice sits above the retry button. Retrying only calls onRetry, and
    // reloading is left to the caller.
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Notice(message, error = true)
        OutlinedButton(onRetry) { Text("إعادة المحاولة") }
    }
}

@Composable
fun Loading(modifier: Modifier = Modifier) {
    // The spinner is centred in a full-width box with 32dp of padding.
    Box(modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Brand.accent)
    }
}
