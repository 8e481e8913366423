package com.meldalix.app.data

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import java.io.ByteArrayOutputStream

/** Links, sharing and picked images. */
object Images {
    /** Opens the link in the browser. */
    fun openUrl(ctx: Context, url: String) {
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, "ما في تطبيق يفتح هالرابط", Toast.LENGTH_SHORT).show()
        }
    }

    /** Offers the text to other apps through the share sheet. */
    fun shareText(ctx: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Decodes the image at [uri] and scales it down so its longer side is at most [maxSide].
     * Gives PNG or JPEG bytes, or null when the image can't be read.
     */
    fun loadScaled(ctx: Context, uri: Uri, maxSide: Int, png: Boolean): ByteArray? {
        val src = runCatching {
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull() ?: return null
        val scale = maxSide.toFloat() / maxOf(src.width, src.height)
        val bmp = if (scale >= 1f) src
            else Bitmap.createScaledBitmap(src, (src.width * scale).toInt().coerceAtLeast(1),
                (src.height * scale).toInt().coerceAtLeast(1), true)
        val out = ByteArrayOutputStream()
        bmp.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 85, out)
        return out.toByteArray()
    }
}
