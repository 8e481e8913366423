/*
 * Builds the content for each navigation destination, each bound to the shared NavHostController.
 * Login pushes the register route, and register and the business editor pop back. Claim and the
 * business editor read their route arguments from the back-stack entry.
 */
package com.meldalix.app.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** The content of one navigation destination. */
internal typealias NavEntry = @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit

internal fun loginEntry(onLoggedIn: (String, Boolean) -> Unit, nav: NavHostController): NavEntry =
    { LoginScreen(onLoggedIn) { nav.navigate("register") } }

internal fun registerEntry(onLoggedIn: (String, Boolean) -> Unit, nav: NavHostController): NavEntry =
    { RegisterScreen(onLoggedIn) { nav.popBackStack() } }

internal fun scanEntry(nav: NavHostController): NavEntry = { ScannerScreen(nav) }

/**
 * A missing kind argument falls back to "qr" and a missing code to an empty string, so ClaimScreen
 * always gets non-null values.
 */
internal fun claimEntry(nav: NavHostController): NavEntry = { e ->
    ClaimScreen(e.arguments?.getString("kind") ?: "qr", e.arguments?.getString("code") ?: "", nav)
}

/**
 * With no arguments bundle the id becomes 0.
 */
internal fun bizEntry(nav: NavHostController): NavEntry = { e ->
    BizEditorScreen(e.arguments?.getInt("id") ?: 0) { nav.popBackStack() }
}
