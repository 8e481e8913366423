/*
 * Edits one bio-link button but never changes it in place. Each edit calls onChange with a copy of
 * the BizButton, and the caller stores that copy. Which controls appear depends on two fields:
 * iconType chooses between the preset chips, an upload button and an emoji field, and action
 * chooses between popup fields and a URL field. Fields that are hidden keep their values in the
 * copy. Moving, removing and picking images are left to the callbacks.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.meldalix.app.data.BizButton
import com.meldalix.app.data.PresetGroup
import com.meldalix.app.ui.Brand
import com.meldalix.app.ui.Field

/** Editor of one bio-link button; every change goes out as a copy through [onChange]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ButtonEditor(b: BizButton, presets: List<PresetGroup>, onChange: (BizButton) -> Unit, onRemove: () -> Unit,
    onMove: (Int) -> Unit, onPickIcon: () -> Unit, onPickPopup: () -> Unit) {
    // The small text style is shared by the section headings below.
    val small = MaterialTheme.typography.bodySmall
    Column(
        Modifier.fillMaxWidth().border(1.dp, Brand.border, RoundedCornerShape(14.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The title is limited to 100 characters by Field.
        Field(b.title, { onChange(b.copy(title = it)) }, "عنوان الزر", maxLength = 100)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // parseColor throws on partial input such as "#FF0", so the swatch stays transparent
            // until a full, valid colour has been typed.
            val swatch = runCatching { Color(android.graphics.Color.parseColor(b.color)) }.getOrDefault(Color.Transparent)
            Box(Modifier.size(32.dp).background(swatch, CircleShape).border(1.dp, Brand.border, CircleShape))
            // A maxLength of 7 fits "#RRGGBB" exactly. Surrounding spaces are trimmed before the
            // copy is stored.
            Field(b.color, { onChange(b.copy(color = it.trim())) }, "اللون (#RRGGBB)", Modifier.weight(1f), maxLength = 7)
        }
        // Heading for the icon choices below.
        Text("الأيقونة", color = Brand.muted, style = small)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The first value of each pair is what gets stored in iconType. Switching type leaves
            // the other icon fields unchanged.
            listOf("emoji" to "إيموجي", "preset" to "أيقونة جاهزة", "upload" to "صورة").forEach { (k, l) ->
                ChoiceChip(l, b.iconType == k) { onChange(b.copy(iconType = k)) }
            }
        }
        // Any iconType other than "preset" or "upload", including an empty one, shows the emoji
        // field.
        when (b.iconType) {
            "preset" -> presets.forEach { g ->
                Text(g.group, color = Brand.muted, style = small)
                // The chips wrap onto new lines when a group is wider than the row.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is selected when iconValue equals its key. Choosing one sets only
                    // iconValue.
                    g.items.forEach { p -> ChoiceChip(p.label, b.iconValue == p.key) { onChange(b.copy(iconValue = p.key)) } }
                }
            }
            "upload" -> OutlinedButton(onPickIcon) { ButtonImageLabel(b.newIcon, b.iconUrl.isNotBlank()) }
            else -> Field(b.emoji, { onChange(b.copy(emoji = it)) }, "إيموجي", maxLength = 8)
        }
        // Heading for the choice of what the button does.
        Text("وظيفة الزر", color = Brand.muted, style = small)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only two action values are offered: "link" and "popup".
            ChoiceChip("فتح رابط", b.action == "link") { onChange(b.copy(action = "link")) }
            ChoiceChip("نافذة (صورة / نص للنسخ)", b.action == "popup") { onChange(b.copy(action = "popup")) }
        }
        // Any action other than "popup" gets the URL field.
        if (b.action == "popup") {
            // The image button and the remove checkbox share one row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onPickPopup) { ButtonImageLabel(b.newPopupImage, b.popupImage.isNotBlank()) }
                // Removing also drops a pending pick, so nothing new gets uploaded.
                if (b.popupImage.isNotBlank() || b.newPopupImage != null) {
                    // Unchecking the box does not bring back a pick that checking dropped, so the
                    // image has to be picked again.
                    Checkbox(b.removePopupImage, { onChange(b.copy(removePopupImage = it, newPopupImage = if (it) null else b.newPopupImage)) })
                    Text("إزالة الصورة")
                }
            }
            // Multi-line text, up to 1000 characters.
            Field(b.copyText, { onChange(b.copy(copyText = it)) }, "نص للنسخ (مثلاً رقم الحساب)", maxLength = 1000, singleLine = false)
        } else {
            // URL keyboard. The value is trimmed before it is stored.
            Field(b.url, { onChange(b.copy(url = it.trim())) }, "الرابط", keyboard = KeyboardType.Uri, maxLength = 1000)
        }
        // Optional note, up to 500 characters.
        Field(b.note, { onChange(b.copy(note = it)) }, "ملاحظة (اختياري)", maxLength = 500)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The move direction is passed to the caller as an offset: -1 for up and 1 for down.
            TextButton({ onMove(-1) }) { Text("▲ لفوق") }
            TextButton({ onMove(1) }) { Text("▼ لتحت") }
            // The empty weighted box pushes the remove button to the far end of the row.
            Box(Modifier.weight(1f))
            // Removing is left entirely to the caller.
            TextButton(onRemove) { Text("حذف الزر", color = Brand.Danger) }
        }
    }
}
