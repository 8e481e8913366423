/*
 * Builds the item lambda for a lazy business list. Each call takes the Biz at the given index and
 * renders a SectionCard made clickable with a BizListClick, filled by BizListCardContent.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.meldalix.app.data.Biz
import com.meldalix.app.ui.SectionCard

// Clickable card for one business in the list.
internal class BizListItemContent(
    private val items: List<Biz>,
    private val nav: NavHostController,
) {
    /**
     * The index must lie within items. The click handler is remembered per nav and item, so it is
     * rebuilt only when either changes.
     */
    val block: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val b: Biz = items[index]
        val onClick: () -> Unit = remember(nav, b) { BizListClick(nav, b) }

        SectionCard(
            modifier = Modifier.clickable(onClick = onClick),
            content = BizListCardContent(b),
        )
    }
}
