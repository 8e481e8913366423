/*
 * Wraps a Material FilterChip so each option in a choice group shows its label and whether it is
 * selected.
 */
package com.meldalix.app.ui.screens

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** One selectable option of a group. */
@Composable
internal fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected, onClick, label = { Text(label) })
}
