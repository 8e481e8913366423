/*
 * Renders the editable list of business buttons inside a column, plus a control that appends an
 * empty BizButton. Each button gets a ButtonEditor whose callbacks replace it, remove it, move it,
 * or start an image pick for it. Every edit assigns a new list to buttons.value instead of
 * changing the old one, so Compose sees the state change. Image picks pass the shared picker,
 * pickTarget and a PickTarget naming the button's uid and slot (icon or popup) to
 * pickBizEditorImage.
 */
package com.meldalix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.meldalix.app.data.BizButton
import com.meldalix.app.data.BizEditData
import com.meldalix.app.ui.Brand

@Composable
internal fun ColumnScope.SectionButtons(
    initial: BizEditData,
    buttons: MutableState<List<BizButton>>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickTarget: MutableState<PickTarget>,
) {
    Text(
        "زر يفتح رابط (منيو، كتالوج، حجز...) أو نافذة فيها صورة و/أو نص للنسخ — مثلاً لطرق الدفع.",
        color = Brand.Muted,
        style = MaterialTheme.typography.bodySmall,
    )
    // Replace and remove find the button by uid. Move uses the index from this composition pass,
    // so index and uid point at the same item only until the list changes.
    buttons.value.forEachIndexed { index, button ->
        ButtonEditor(
            button,
            initial.presets,
            { nb -> updateBizEditorButton(buttons, button.uid) { nb } },
            { buttons.value = buttons.value.filter { it.uid != button.uid } },
            { delta: Int ->
                // swap with the neighbour at index + delta, if it exists
                val target = delta + index
                // Out-of-range moves do nothing. For example, delta -1 at index 0 gives target -1,
                // and delta 1 on the last item gives target equal to size.
                if (target >= 0 && target < buttons.value.size) {
                    // Copying into a mutable list and assigning it back produces a new list
                    // instance, which is what triggers recomposition.
                    val list = buttons.value.toMutableList()
                    val moved = list[index]
                    list[index] = list[target]
                    list[target] = moved
                    buttons.value = list
                }
            },
            { pickBizEditorImage(picker, pickTarget, PickTarget.ButtonIcon(button.uid)) },
            { pickBizEditorImage(picker, pickTarget, PickTarget.ButtonPopup(button.uid)) },
        )
    }
    // at most 20 buttons
    OutlinedButton(
        { buttons.value = buttons.value + BizButton() },
        Modifier.fillMaxWidth(),
        enabled = buttons.value.size < 20,
    ) {
        Text("إضافة زر")
    }
}
