package com.meldalix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label shown for an image-kind button slot: "select image" until one is picked/present,
 *  then "change image". */
@Composable
internal fun RowScope.ButtonImageLabel(
    picked: ByteArray?,
    hasOld: Boolean
) {
    // A pending pick or an already-stored image both count as having an image.
    Text(if (picked != null || hasOld) "تغيير الصورة" else "اختيار صورة")
}
