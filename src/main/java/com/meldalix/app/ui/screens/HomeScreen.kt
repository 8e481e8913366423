/*
 * Loads the signed-in profile and the recent scans from Repo inside a LaunchedEffect keyed on a
 * reload counter. It then shows an error box, a loading indicator or a scrolling list, depending
 * on which of those states is set. The list holds stat boxes, an optional notice, three
 * quick-action tiles and one ScanRow per scan. Taps either navigate through the NavHostController
 * or pass a tab index to onOpenTab. QuickAction and ScanRow hold no state of their own and draw
 * only from their arguments.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.meldalix.app.data.Me
import com.meldalix.app.data.Repo
import com.meldalix.app.data.Scan
import com.meldalix.app.ui.Brand
import com.meldalix.app.ui.ErrorBox
import com.meldalix.app.ui.Loading
import com.meldalix.app.ui.Notice
import com.meldalix.app.ui.Pill
import com.meldalix.app.ui.Routes
import com.meldalix.app.ui.SectionCard
import com.meldalix.app.ui.StatBox

@Composable
fun HomeScreen(nav: NavHostController, modifier: Modifier, onOpenTab: (Int) -> Unit) {
    var me by remember { mutableStateOf<Me?>(null) }
    var scans by remember { mutableStateOf(listOf<Scan>()) }
    var err by remember { mutableStateOf<String?>(null) }
    // reload is only a trigger: the ErrorBox retry bumps it, which changes the LaunchedEffect key,
    // cancels any running load and starts a new one.
    var reload by remember { mutableStateOf(0) }
    LaunchedEffect(reload) {
        err = null
        // Both calls share one try, so if recentScans throws after me succeeded, me stays set, err
        // is set too, and scans keeps its previous value.
        try { me = Repo.me(); scans = Repo.recentScans() } catch (e: Exception) { err = e.message }
    }
    // Copied to a local val so it can be smart-cast to non-null inside the list lambdas, which a
    // delegated var does not allow.
    val m = me
    // The error box replaces the screen only while no profile has loaded; once me is set, a later
    // failure leaves the list visible and err unshown.
    if (err != null && m == null) Column(modifier) { ErrorBox(err!!) { reload++ } }
    else if (m == null) Loading(modifier.fillMaxSize())
    else LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { Text("أهلاً ${m.user.name} 👋", style = MaterialTheme.typography.titleLarge) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatBox("أكواد QR", "${m.stats.qrCount}", Modifier.weight(1f).clickable { onOpenTab(1) })
                StatBox("مسح آخر 7 أيام", "${m.stats.scans7d}", Modifier.weight(1f))
                StatBox("بطاقات بيزنس", "${m.stats.bizCount}", Modifier.weight(1f).clickable { onOpenTab(2) })
            }
        }
        // Shown only while user.telegramLinked is false, and the wrapping Column makes the whole
        // notice tappable.
        if (!m.user.telegramLinked) item {
            Column(Modifier.clickable { onOpenTab(3) }) {
                Notice("🔔 تيليجرام غير مربوط — ما رح توصلك تنبيهات المسح. اضغط هون لتربطه من الإعدادات.", true)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                QuickAction("مسح QR", Icons.Filled.QrCodeScanner, Modifier.weight(1f)) { nav.navigate(Routes.SCAN) }
                QuickAction("ربط قطعة", Icons.Filled.Link, Modifier.weight(1f)) { nav.navigate(Routes.claim("qr")) }
                QuickAction("كود جديد", Icons.Filled.AddCircle, Modifier.weight(1f)) { onOpenTab(1) }
            }
        }
        item { Text("آخر حالات المسح", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 4.dp)) }
        // When scans is empty this text appears, and the items call below emits no rows.
        if (scans.isEmpty()) item { Text("لسا ما حدا مسحلك — لما يمسح حدا كودك رح يظهر هون", color = Brand.muted) }
        // Rows are keyed by scan id, so ids must be unique in the list, since LazyColumn rejects
        // duplicate keys.
        items(scans, key = { it.id }) { s ->
            ScanRow(s, showLabel = true, onClick = { nav.navigate(Routes.qr(s.qrId)) })
        }
    }
}

@Composable
private fun QuickAction(label: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first so the parent Row's weight sizes the tile. Padding follows
    // clickable, so the padded area is inside the touch target.
    Column(
        modifier
            .background(Brand.green, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has a null content description, so accessibility services read only the label.
        Icon(icon, null, tint = Brand.gold); Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun ScanRow(s: Scan, showLabel: Boolean, onClick: (() -> Unit)? = null) {
    // Click handling is attached only when onClick is given, so rows built without it ignore taps.
    SectionCard(modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                if (showLabel) Text(s.qrLabel, style = MaterialTheme.typography.titleMedium)
                Text(s.scannedAt, style = MaterialTheme.typography.bodySmall, color = Brand.muted)
            }
            when {
                s.notified -> Pill("تم التنبيه ✓", Brand.success)
                s.reasonLabel.isNotBlank() -> Pill(s.reasonLabel, Brand.surfaceHigh)
            }
        }
        // The message and contact lines each appear only when their text is not blank.
        if (s.message.isNotBlank()) Text("✉️ ${s.message}")
        if (s.contact.isNotBlank()) Text("📞 ${s.contact}", color = Brand.gold)
    }
}
