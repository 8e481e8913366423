package com.meldalix.app.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun QrDetailScreen(id: Int, onBack: () -> Unit) {}
