/*
 * Lists the user's QR codes and lets them open one, claim a printed code, or create a new code in
 * a dialog. A load effect keyed on tick fills the list. While the list is null the screen shows
 * loading or, after a failure, an error box whose retry bumps tick. The floating button sets
 * creating, which shows a dialog that keeps its own form state. A successful create closes the
 * dialog and navigates to the new code's detail route.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.meldalix.app.data.Qr
import com.meldalix.app.data.Repo
import com.meldalix.app.ui.AppCard
import com.meldalix.app.ui.Brand
import com.meldalix.app.ui.EmptyState
import com.meldalix.app.ui.ErrorBox
import com.meldalix.app.ui.Field
import com.meldalix.app.ui.Loading
import com.meldalix.app.ui.Notice
import com.meldalix.app.ui.Pill
import com.meldalix.app.ui.Routes
import kotlinx.coroutines.launch

/** The user's QR codes, with claim and create. */
@Composable
fun QrListScreen(nav: NavHostController, modifier: Modifier = Modifier) {
    // Null means not loaded yet, which differs from an empty list: an empty list shows the empty
    // state instead.
    var items by remember { mutableStateOf<List<Qr>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var tick by remember { mutableStateOf(0) }
    var creating by remember { mutableStateOf(false) }
    LaunchedEffect(tick) {
        // Clearing the error first makes a retry show loading rather than the old error box.
        err = null
        try { items = Repo.qrList() } catch (e: Exception) { err = e.message }
    }
    val list = items
    Box(modifier.fillMaxSize()) {
        when {
            err != null && list == null -> ErrorBox(err!!) { tick++ }
            list == null -> Loading()
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 96.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // ClaimQrButton is invoked here: passed itself as the item content, it fails with AbstractMethodError
                // (it has no erased invoke bridge).
                item { ClaimQrButton(nav)(this) }
                // The claim button stays above the empty state, so a printed code can be claimed
                // even when the user has no codes.
                if (list.isEmpty()) item { EmptyState("ما عندك أكواد لسا", "أنشئ كود جديد أو فعّل كود مطبوع") }
                // Keyed by id, so rows keep their identity when the list changes. The click
                // handler is remembered per nav and code.
                items(list, key = { it.id }) { q ->
                    AppCard(onClick = remember(nav, q) { OpenQr(nav, q) }) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Column(Modifier.weight(1f)) {
                                Text(q.label, style = MaterialTheme.typography.titleMedium)
                                // Shows the type label, a separator and the last scan time, or a
                                // not-scanned placeholder when that time is blank.
                                Text(
                                    q.typeLabel + " · " + q.lastScanAt.ifBlank { "ما انمسح لسا" },
                                    color = Brand.muted, style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            if (q.quietEnabled) Pill("🔕 هدوء", Brand.surfaceHigh)
                            // Exactly one of the two status pills shows. The quiet pill is added
                            // before it only when quiet mode is on.
                            if (q.isActive) Pill("فعّال", Brand.success) else Pill("موقوف", Brand.Danger)
                        }
                    }
                }
            }
        }
        // Pinned to the bottom start corner above the list. The list's 96 dp bottom padding keeps
        // the last card clear of it.
        ExtendedFloatingActionButton(
            onClick = { creating = true },
            containerColor = Brand.gold,
            contentColor = Brand.onAccent,
            modifier = Modifier.align(Alignment.BottomStart).padding(20.dp),
        ) { Icon(Icons.Filled.Add, null); Text("كود جديد", Modifier.padding(start = 8.dp)) }
        // All dialog state is remembered inside this branch. Closing the dialog discards it, so
        // each new dialog starts at type "item" with empty fields and no error.
        if (creating) {
            var type by remember { mutableStateOf("item") }
            var label by remember { mutableStateOf("") }
            var note by remember { mutableStateOf("") }
            var busy by remember { mutableStateOf(false) }
            var err2 by remember { mutableStateOf<String?>(null) }
            val scope = rememberCoroutineScope()
            // Tapping outside or pressing back is ignored while a create is running. The cancel
            // button is disabled for the same span.
            AlertDialog(
                onDismissRequest = { if (!busy) creating = false },
                title = { Text("كود جديد") },
                containerColor = Brand.surface,
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        err2?.let { Notice(it, error = true) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The two chips act as a radio group over type, which is only ever
                            // "item" or "car".
                            ChoiceChip("غرض", type == "item") { type = "item" }
                            ChoiceChip("سيارة", type == "car") { type = "car" }
                        }
                        Field(label, { label = it }, "اسم الكود", maxLength = 255)
                        Field(note, { note = it }, "ملاحظة", maxLength = 2000, singleLine = false)
                    }
                },
                confirmButton = {
                    TextButton(enabled = !busy, onClick = {
                        busy = true
                        err2 = null
                        scope.launch {
                            try {
                                // On success the dialog closes and then the new code opens. busy
                                // is left set because the dialog's state is discarded anyway.
                                val d = Repo.qrCreate(type, label, note)
                                creating = false
                                nav.navigate(Routes.qr(d.qr.id))
                            } catch (e: Exception) {
                                // On failure the message shows in the dialog, and busy is cleared
                                // so the user can edit and retry.
                                err2 = e.message
                                busy = false
                            }
                        }
                    }) { Text("إنشاء", color = Brand.gold) }
                },
                dismissButton = { TextButton(onClick = { creating = false }, enabled = !busy) { Text("إلغاء") } },
            )
        }
    }
}
