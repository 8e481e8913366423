package com.meldalix.app.data

import android.content.Context

object GoogleAuth {
    suspend fun getIdToken(ctx: Context, clientId: String): String? = null
}
