/*
 * Renders one URI-keyboard field per social network from a key-to-label list. All fields share the
 * text map and setBizEditorText with the contact section, and each is capped at 1000 characters.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.meldalix.app.ui.Field

@Composable
internal fun ColumnScope.SectionSocial(text: MutableState<Map<String, String>>) {
    // The order of this list is the on-screen order. Adding a pair adds a field with no other
    // change in this function.
    val specs = listOf(
        "facebook_url" to "فيسبوك",
        "instagram_url" to "إنستغرام",
        "telegram_url" to "تيليجرام",
        "tiktok_url" to "تيك توك",
        "youtube_url" to "يوتيوب",
        "twitter_url" to "X / تويتر",
        "linkedin_url" to "لينكد إن",
        "snapchat_url" to "سناب شات",
    )
    specs.forEach { (key, label) ->
        Field(text.value[key] ?: "", {
            setBizEditorText(text, key, it)
        }, label, keyboard = KeyboardType.Uri, maxLength = 1000)
    }
}
