/*
 * Draws the scan at the given index as a row with its label hidden; an out-of-range index throws.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.meldalix.app.data.Scan

internal class ScanListItem(private val items: List<Scan>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        ScanRow(items[index], showLabel = false)
    }
}
