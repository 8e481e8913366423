/*
 * A no-argument callback that, when invoked, navigates to the route built from the held Qr's id.
 */
package com.meldalix.app.ui.screens

import androidx.navigation.NavHostController
import com.meldalix.app.data.Qr
import com.meldalix.app.ui.Routes

internal class OpenQr(
    private val nav: NavHostController,
    private val q: Qr,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.qr(q.id))
    }
}
