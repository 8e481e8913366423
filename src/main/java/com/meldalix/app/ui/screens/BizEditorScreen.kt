package com.meldalix.app.ui.screens

import androidx.compose.runtime.Composable
import com.meldalix.app.data.BizButton
import com.meldalix.app.data.PresetGroup

@Composable
fun BizEditorScreen(id: Int, onBack: () -> Unit) {}

@Composable
internal fun ButtonEditor(b: BizButton, presets: List<PresetGroup>, onChange: (BizButton) -> Unit, onRemove: () -> Unit,
    onMove: (Int) -> Unit, onPickIcon: () -> Unit, onPickPopup: () -> Unit) {}
