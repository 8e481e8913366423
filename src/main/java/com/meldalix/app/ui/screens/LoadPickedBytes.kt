/*
 * Chooses a size bound and encoding for each PickTarget and passes the decode to
 * Images.loadScaled; a null result reaches the caller unchanged.
 */
package com.meldalix.app.ui.screens

import android.content.Context
import android.net.Uri
import com.meldalix.app.data.Images

/** Loads a picked image at the right size/format for its destination. */
internal fun loadPickedBytes(target: PickTarget, ctx: Context, uri: Uri): ByteArray? =
    when (target) {
        // Profile and cover photos load as non-PNG, while both button image kinds load as PNG.
        PickTarget.Profile -> Images.loadScaled(ctx, uri, 800, png = false)
        PickTarget.Cover -> Images.loadScaled(ctx, uri, 1600, png = false)
        is PickTarget.ButtonIcon -> Images.loadScaled(ctx, uri, 256, png = true)
        is PickTarget.ButtonPopup -> Images.loadScaled(ctx, uri, 1200, png = true)
    }
