package com.meldalix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

@Composable
fun QrListScreen(nav: NavHostController, modifier: Modifier = Modifier) {}
