/*
 * A lazy-list item that shows a full-width outlined button; tapping it navigates the held
 * controller to the claim route built with the argument "qr".
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.meldalix.app.ui.Routes

internal class ClaimQrButton(
    private val nav: NavHostController,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        OutlinedButton(
            onClick = { nav.navigate(Routes.claim("qr")) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("مطالبة الرمز")
        }
    }
}
