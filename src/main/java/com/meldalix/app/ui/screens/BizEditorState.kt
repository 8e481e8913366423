package com.meldalix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import com.meldalix.app.data.BizButton

/** Sets one text field of the business editor. */
internal fun setBizEditorText(text: MutableState<Map<String, String>>, key: String, value: String) {
    text.value = text.value + (key to value)
}

/** Replaces the button with [uid] by what [change] makes of it. */
internal fun updateBizEditorButton(
    buttons: MutableState<List<BizButton>>, uid: Long, change: (BizButton) -> BizButton,
) {
    buttons.value = buttons.value.map { if (it.uid == uid) change(it) else it }
}

/** Opens the photo picker; the picked image goes to [target]. */
internal fun pickBizEditorImage(
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickTarget: MutableState<PickTarget>,
    target: PickTarget,
) {
    pickTarget.value = target
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}
