/*
 * Saves the cooldown and quiet-hour values through Repo, showing a short toast on success or the
 * exception message in a long toast on failure.
 */
package com.meldalix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.meldalix.app.data.Repo

internal suspend fun saveCooldownSettings(context: Context, cooldown: MutableState<Int>, quietFrom: MutableState<String>, quietTo: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        Repo.saveSettings(cooldown.value, quietFrom.value, quietTo.value)
        Toast.makeText(context, "تم الحفظ ✅", Toast.LENGTH_SHORT).show()
    } catch (error: Exception) {
        Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
    } finally {
        // Clearing busy in finally resets it whether the save succeeded or threw.
        busy.value = false
    }
}
