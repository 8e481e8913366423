/*
 * Renders a text field for each entry of BizDetail.DAYS, bound to that day's code in the shared
 * hours map.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.meldalix.app.data.BizDetail
import com.meldalix.app.ui.Field

/** Opening-hours inputs, one field per day. */
@Composable
internal fun ColumnScope.HoursContent(
    hours: MutableState<Map<String, String>>
) {
    for ((code, ar) in BizDetail.DAYS) {
        // A missing code shows as empty, and each edit assigns a whole new map with that key
        // replaced so the state registers a change.
        Field(
            hours.value[code] ?: "",
            { hours.value = hours.value + (code to it) },
            ar,
            placeholder = "9:00 ص - 10:00 م  أو  مغلق",
            maxLength = 60
        )
    }
}
