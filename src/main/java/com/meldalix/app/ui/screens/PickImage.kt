/*
 * Loads a picked image through loadPickedBytes, then stores the bytes in the pending state that
 * matches the target: profile, cover, or the button with the target's uid.
 */
package com.meldalix.app.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.meldalix.app.data.BizButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decode → scale → update the pending state for whatever the picker targeted. */
internal suspend fun pickImage(
    ctx: Context, target: PickTarget, uri: Uri,
    newProfile: MutableState<ByteArray?>, newCover: MutableState<ByteArray?>,
    buttons: MutableState<List<BizButton>>
) {
    // Decoding runs on Dispatchers.IO, and the result comes back to the caller's context before
    // the toast or any state update.
    val bytes = withContext(Dispatchers.IO) { loadPickedBytes(target, ctx, uri) }
    if (bytes == null) {
        // A null result leaves all pending state unchanged.
        Toast.makeText(ctx, "تعذّر قراءة الصورة", Toast.LENGTH_SHORT).show(); return
    }
    when (target) {
        PickTarget.Profile -> newProfile.value = bytes
        PickTarget.Cover -> newCover.value = bytes
        is PickTarget.ButtonIcon -> updateBizEditorButton(buttons, target.uid) {
            it.copy(iconType = "upload", newIcon = bytes)
        }
        is PickTarget.ButtonPopup -> updateBizEditorButton(buttons, target.uid) {
            // Clears removePopupImage, so a new pick cancels an earlier removal flag on that
            // button.
            it.copy(newPopupImage = bytes, removePopupImage = false)
        }
    }
}
