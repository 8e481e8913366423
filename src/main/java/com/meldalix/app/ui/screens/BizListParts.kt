/*
 * Pieces of the business list screen. They build the click action that opens one business's editor
 * and the content of one business card. createBizBlock returns a coroutine body that creates a
 * business from the dialog's name and reports through the MutableState holders it is given.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.meldalix.app.data.Biz
import com.meldalix.app.data.Repo
import com.meldalix.app.ui.Brand
import com.meldalix.app.ui.Routes
import kotlinx.coroutines.CoroutineScope

/** Opens the business's editor. */
internal fun BizListClick(nav: NavHostController, b: Biz): () -> Unit = { nav.navigate(Routes.biz(b.id)) }

/** Name and category of one business card. */
internal fun BizListCardContent(b: Biz): @Composable ColumnScope.() -> Unit = {
    Text(b.name, style = MaterialTheme.typography.titleMedium)
    Text(b.category, color = Brand.muted, style = MaterialTheme.typography.bodySmall)
}

/** Creates the business named in the dialog, closes it and opens the new business. */
internal fun createBizBlock(
    nav: NavHostController,
    nameState: MutableState<String>,
    showCreateState: MutableState<Boolean>,
    errState: MutableState<String?>,
    busyState: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    try {
        // The new business's id comes from bizCreate. On success the dialog closes before
        // navigating to the new editor. On failure the dialog stays open with the error, and
        // `busyState` is cleared in either case.
        val id = Repo.bizCreate(nameState.value)
        showCreateState.value = false
        nav.navigate(Routes.biz(id))
    } catch (e: Exception) {
        errState.value = e.message
    } finally {
        busyState.value = false
    }
}
