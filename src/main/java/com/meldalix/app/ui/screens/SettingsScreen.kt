package com.meldalix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val COOLDOWNS = listOf(0 to "x")

@Composable
fun SettingsScreen(modifier: Modifier, onLoggedOut: () -> Unit) {}
