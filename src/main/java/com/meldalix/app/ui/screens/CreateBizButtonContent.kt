/*
 * Renders the confirm button of the create-business dialog. On click it sets the shared busy flag,
 * clears the previous error and launches createBizBlock in the given scope, passing the name,
 * error, busy and dialog-visibility states.
 */
package com.meldalix.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.meldalix.app.ui.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Confirm button of the create-business dialog.
internal class CreateBizButtonContent(
    private val scope: CoroutineScope,
    private val nav: NavHostController,
    private val nameState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errState: MutableState<String?>,
    private val showCreateState: MutableState<Boolean>,
) {

    /**
     * The button is enabled only when the name is non-blank and nothing is busy. Setting busy
     * before launching turns ok false on the next recomposition, which blocks a second create.
     */
    val block: @Composable () -> Unit = {
        val ok = nameState.value.isNotBlank() && !busyState.value

        TextButton(onClick = {
            busyState.value = true
            errState.value = null
            scope.launch(block = createBizBlock(nav, nameState, showCreateState, errState, busyState))
        }, enabled = ok) {
            // The label shows the busy text while busyState is true, otherwise the idle text.
            Text(
                if (busyState.value) "جاري الإنشاء..." else "إنشاء",
                color = Brand.gold,
            )
        }
    }
}
