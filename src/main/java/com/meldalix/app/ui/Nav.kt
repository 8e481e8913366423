/*
 * Sets up the app's two navigation graphs: one for signing in before a session exists, and one for
 * the signed-in app. The signed-in graph starts on a tabbed shell and adds routes for detail, scan
 * and claim screens. The tabbed shell keeps the selected tab as local saveable state rather than
 * as navigation routes. Login and logout are passed up through callbacks so the caller can decide
 * which root to show.
 */
package com.meldalix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.meldalix.app.ui.screens.BizListScreen
import com.meldalix.app.ui.screens.HomeScreen
import com.meldalix.app.ui.screens.QrDetailScreen
import com.meldalix.app.ui.screens.QrListScreen
import com.meldalix.app.ui.screens.SettingsScreen
import com.meldalix.app.ui.screens.bizEntry
import com.meldalix.app.ui.screens.claimEntry
import com.meldalix.app.ui.screens.loginEntry
import com.meldalix.app.ui.screens.registerEntry
import com.meldalix.app.ui.screens.scanEntry

/**
 * The order of this list must match the indices handled in MainTabs: index 0 is Home, 1 is the
 * code list, 2 is business, and 3 or higher falls to Settings.
 */
private val tabs = listOf(
    Tab("الرئيسية", Icons.Filled.Home),
    Tab("أكوادي", Icons.Filled.QrCode2),
    Tab("البيزنس", Icons.Filled.Business),
    Tab("الإعدادات", Icons.Filled.Settings),
)

@Composable
fun AuthRoot(onLoggedIn: (String, Boolean) -> Unit) {
    // Each root creates its own controller, so the sign-in back stack is discarded when the caller
    // switches to AppRoot.
    val nav = rememberNavController()
    NavHost(nav, startDestination = "login") {
        // The entry factory receives both the login callback and the controller and returns the
        // composable body for this route.
        composable("login", content = loginEntry(onLoggedIn, nav))
        composable("register", content = registerEntry(onLoggedIn, nav))
    }
}

@Composable
fun AppRoot(onLoggedOut: () -> Unit) {
    val nav = rememberNavController()
    NavHost(nav, startDestination = Routes.MAIN) {
        composable(Routes.MAIN) { MainTabs(nav, onLoggedOut) }
        // The id is parsed as an Int, and a missing arguments bundle yields 0.
        composable("qr/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) { e ->
            val id = e.arguments?.getInt("id") ?: 0
            // Popping the back stack returns to whichever screen navigated here, usually the tabs
            // shell.
            QrDetailScreen(id) { nav.popBackStack() }
        }
        composable("biz/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType }), content = bizEntry(nav))
        composable(Routes.SCAN, content = scanEntry(nav))
        // Kind is a required path segment, while code is an optional query argument. For example,
        // "claim/x" resolves code to its declared default.
        composable(
            "claim/{kind}?code={code}",
            arguments = listOf(navArgument("kind") { type = NavType.StringType }, navArgument("code") { type = NavType.StringType; defaultValue = "" }),
            content = claimEntry(nav),
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainTabs(nav: NavHostController, onLoggedOut: () -> Unit) {
    // Saveable state is stored with the MAIN back-stack entry, so the selected tab is restored on
    // return from a detail or scan screen.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tabs[tab].label) },
                actions = {
                    IconButton(onClick = { nav.navigate(Routes.SCAN) }) { Icon(Icons.Filled.QrCodeScanner, "scan") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Brand.bg, titleContentColor = Brand.text),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = Brand.surface) {
                // Selecting an item only changes tab, so switching tabs pushes nothing onto the
                // back stack.
                tabs.forEachIndexed { i, t ->
                    NavigationBarItem(
                        selected = tab == i, onClick = { tab = i },
                        icon = { Icon(t.icon, t.label) }, label = { Text(t.label) },
                    )
                }
            }
        },
        containerColor = Brand.bg,
    ) { pad ->
        val m = Modifier.padding(pad)
        // Applying the scaffold padding to each screen keeps its content clear of the top and
        // bottom bars.
        when (tab) {
            // HomeScreen gets a setter, so it can switch tabs itself. For example, passing 1 shows
            // QrListScreen.
            0 -> HomeScreen(nav, m) { tab = it }
            1 -> QrListScreen(nav, m)
            2 -> BizListScreen(nav, m)
            else -> SettingsScreen(m, onLoggedOut)
        }
    }
}
