package com.meldalix.app.ui.screens

import android.content.Context
import android.widget.Toast
import com.meldalix.app.data.Biz
import com.meldalix.app.data.Repo

/** Deletes the business and goes back; shows the error message on failure. */
internal suspend fun deleteBiz(biz: Biz, onBack: () -> Unit, ctx: Context) {
    try {
        Repo.bizDelete(biz.id)
        // Navigation happens only after the delete succeeds; on failure the screen stays open and
        // shows the error.
        onBack()
    } catch (e: Exception) {
        Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show()
    }
}
