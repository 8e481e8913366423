package com.meldalix.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

// Main-surface navigation model (internal to the UI package).
internal data class Tab(val label: String, val icon: ImageVector)
