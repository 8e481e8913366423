/*
 * Renders a chip for each COOLDOWNS entry. Choosing a chip writes its minutes into the shared
 * cooldown state, which then marks that chip as selected.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Keying remember on minutes reuses each chip's click lambda across recompositions.
 */
@OptIn(ExperimentalLayoutApi::class) @Composable internal fun FlowRowScope.CooldownChoices(cooldown: MutableState<Int>) = COOLDOWNS.forEach { (minutes, label) -> val selected = cooldown.value == minutes; val onChoose = remember(minutes) { { cooldown.value = minutes } }; ChoiceChip(label, selected, onChoose) }
