/*
 * Saves a QR detail's edited text and flag maps through Repo, then reports the outcome via the
 * caller's state holders and a short toast.
 */
package com.meldalix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.meldalix.app.data.QrDetail
import com.meldalix.app.data.Repo

internal suspend fun saveQr(
    d: QrDetail,
    onSaved: (QrDetail) -> Unit,
    ctx: Context,
    text: MutableState<Map<String, String>>,
    flags: MutableState<Map<String, Boolean>>,
    warnings: MutableState<List<String>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Sends the current map snapshots and destructures the result into the updated detail and
        // its warnings.
        val (updated, warn) = Repo.qrSave(d.qr.id, text.value, flags.value)
        warnings.value = warn
        onSaved(updated)
        Toast.makeText(ctx, "تم الحفظ ✅", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Runs on success and failure alike, so busy is cleared even when saving throws.
        busy.value = false
    }
}
