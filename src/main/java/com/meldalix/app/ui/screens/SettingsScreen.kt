/*
 * Loads the current user through Repo.me, then shows the Telegram link section, an alerts form for
 * cooldown and quiet hours, and the account block with logout. The load effect is keyed on reload,
 * which both the error retry and the Telegram section bump, so linking changes refetch the user.
 * The form values are remembered against the loaded user, so each refetch reseeds them. Saving and
 * logout run in this screen's coroutine scope.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.meldalix.app.data.Me
import com.meldalix.app.data.Repo
import com.meldalix.app.ui.Brand
import com.meldalix.app.ui.ErrorBox
import com.meldalix.app.ui.Field
import com.meldalix.app.ui.Loading
import com.meldalix.app.ui.PrimaryButton
import com.meldalix.app.ui.SectionCard
import kotlinx.coroutines.launch

/** Cooldown choices in seconds, as User.cooldownSeconds and Repo.saveSettings carry them. */
internal val COOLDOWNS = listOf(0 to "بدون", 60 to "دقيقة", 300 to "5 دقائق", 900 to "15 دقيقة", 3600 to "ساعة")

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(modifier: Modifier, onLoggedOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val clip = LocalClipboardManager.current
    var me by remember { mutableStateOf<Me?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // reload, linkCode, tgBusy and busy are MutableState holders rather than delegated vars
    // because TelegramLinkSection and saveCooldownSettings write them directly.
    val reload = remember { mutableStateOf(0) }
    val linkCode = remember { mutableStateOf<String?>(null) }
    val tgBusy = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Bumped by retry and by the Telegram section; the old data stays shown while it refetches.
    LaunchedEffect(reload.value) {
        err = null
        try { me = Repo.me() } catch (e: Exception) { err = e.message }
    }
    val m = me
    // Only a first load that fails replaces the screen with the error box. A failed reload keeps
    // showing the previous data.
    if (err != null && m == null) Column(modifier) { ErrorBox(err!!) { reload.value++ } }
    else if (m == null) Loading(modifier.fillMaxSize())
    else Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Reseeded only when the server's bot username changes. A name that TelegramLinkSection
        // stores survives reloads that return the same server value.
        val botName = remember(m.botUsername) { mutableStateOf(m.botUsername) }
        // Keyed on the loaded user, so a reload re-seeds the form from the server.
        val cooldown = remember(m.user) { mutableStateOf(m.user.cooldownSeconds) }
        val quietFrom = remember(m.user) { mutableStateOf(m.user.quietFrom) }
        val quietTo = remember(m.user) { mutableStateOf(m.user.quietTo) }
        SectionCard {
            Text("تنبيهات تيليجرام", style = MaterialTheme.typography.titleMedium)
            TelegramLinkSection(m, scope, ctx, reload, linkCode, tgBusy, botName, clip)
        }
        SectionCard {
            Text("التنبيهات", style = MaterialTheme.typography.titleMedium)
            Text("أقل وقت بين تنبيهين لنفس الكود:", color = Brand.muted)
            // One chip per entry of COOLDOWNS, selecting its seconds value into cooldown.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { CooldownChoices(cooldown) }
            Text("ساعات الهدوء (ما بتوصلك تنبيهات فيها):", color = Brand.muted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Quiet hours are free text capped at five characters, enough for HH:MM as the
                // placeholders show. This form does no format check.
                Field(quietFrom.value, { quietFrom.value = it }, "من", Modifier.weight(1f), placeholder = "22:00", maxLength = 5)
                Field(quietTo.value, { quietTo.value = it }, "لحد", Modifier.weight(1f), placeholder = "07:00", maxLength = 5)
            }
            // busy is set before the launch so the button shows loading at once, and the state is
            // passed to saveCooldownSettings along with the form values.
            PrimaryButton("حفظ", loading = busy.value, onClick = {
                busy.value = true
                scope.launch { saveCooldownSettings(ctx, cooldown, quietFrom, quietTo, busy) }
            })
        }
        SectionCard {
            Text("الحساب", style = MaterialTheme.typography.titleMedium)
            Text(m.user.name)
            Text(m.user.email, color = Brand.muted)
            // Logout runs in the screen's scope, and onLoggedOut is reached through
            // logoutAndNotify.
            OutlinedButton({ scope.launch { logoutAndNotify(onLoggedOut) } }) {
                Text("تسجيل الخروج", color = Brand.Danger)
            }
        }
    }
}
