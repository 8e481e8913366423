/*
 * Shows the Telegram linking block of settings, choosing its content from the user's
 * telegramLinked flag and from whether a link code is held in linkCode. Linking calls
 * Repo.telegramLinkCode, stores the code and bot name in caller-owned state, and opens the bot's
 * start link. The held code then drives a manual fallback with copy, open and refresh buttons.
 * Unlinking and refreshing both bump the shared reload counter, while busy drives the request
 * button's loading state.
 */
package com.meldalix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.meldalix.app.data.Images
import com.meldalix.app.data.Me
import com.meldalix.app.data.Repo
import com.meldalix.app.ui.Brand
import com.meldalix.app.ui.Notice
import com.meldalix.app.ui.PrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Telegram link section of the settings screen: status, link/unlink and the manual /link fallback. */
@Composable
internal fun ColumnScope.TelegramLinkSection(
    m: Me,
    scope: CoroutineScope,
    ctx: Context,
    reload: MutableState<Int>,
    linkCode: MutableState<String?>,
    busy: MutableState<Boolean>,
    botName: MutableState<String>,
    clip: ClipboardManager,
) {
    if (m.user.telegramLinked) {
        Notice(
            "✅ حسابك مربوط وبتوصلك التنبيهات" +
                if (m.user.telegramUsername.isBlank()) "" else " (@${m.user.telegramUsername})"
        )
        OutlinedButton(
            onClick = {
                scope.launch {
                    try {
                        // reload is bumped only after telegramUnlink returns; a thrown exception
                        // skips it and shows its message in a toast instead.
                        Repo.telegramUnlink(); reload.value++
                    } catch (e: Exception) {
                        Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            },
        ) { Text("إلغاء الربط") }
    } else {
        Text(
            "غير مربوط — ما رح توصلك تنبيهات لما حدا يمسح أكوادك.",
            color = Brand.muted,
        )
        val code = linkCode.value
        // A null code means none has been requested yet, so the request button shows; once one is
        // stored, the manual fallback replaces it.
        if (code == null) {
            PrimaryButton(
                "ربط تيليجرام",
                loading = busy.value,
                onClick = {
                    busy.value = true
                    scope.launch {
                        try {
                            val (newCode, newBot) = Repo.telegramLinkCode()
                            linkCode.value = newCode
                            if (newBot.isNotBlank()) botName.value = newBot
                            if (botName.value.isNotBlank())
                                Images.openUrl(
                                    ctx, "https://t.me/${botName.value}?start=$newCode"
                                )
                        } catch (e: Exception) {
                            Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show()
                        } finally {
                            // Runs after success or failure, so the button always leaves its
                            // loading state.
                            busy.value = false
                        }
                    }
                },
            )
        } else {
            Text(
                "اضغط (Start) بالبوت ليكتمل الربط. إذا ما اشتغل، ابعت للبوت:",
                color = Brand.muted,
            )
            Text("/link $code", color = Brand.gold,
                style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = {
                        clip.setText(AnnotatedString("/link $code"))
                        Toast.makeText(ctx, "تم النسخ", Toast.LENGTH_SHORT).show()
                    },
                ) { Text("نسخ") }
                // With no known bot name there is no start link to open, so this button is left
                // out.
                if (botName.value.isNotBlank()) OutlinedButton(
                    onClick = {
                        Images.openUrl(ctx, "https://t.me/${botName.value}?start=$code")
                    },
                ) { Text("فتح البوت") }
                OutlinedButton(
                    onClick = {
                        linkCode.value = null; reload.value++
                    },
                ) { Text("تحديث") }
            }
            // Only a notice; expiry is not checked or enforced here.
            Text("الكود صالح 10 دقائق.", color = Brand.muted,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
