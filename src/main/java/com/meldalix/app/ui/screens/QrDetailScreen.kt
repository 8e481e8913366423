/*
 * Shows and edits one QR code. An effect keyed on tick loads the detail and its scans from Repo,
 * and show copies the detail's text and flag maps into local form state. The list then renders the
 * scan link with the active switch, one field per text key, one switch per flag key, the save
 * button and the scans. Edits change only the local maps until save, which passes them and the
 * show callback to saveQr. The active switch skips save and toggles on the server at once.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.meldalix.app.data.Images
import com.meldalix.app.data.QrDetail
import com.meldalix.app.data.Repo
import com.meldalix.app.data.Scan
import com.meldalix.app.ui.Brand
import com.meldalix.app.ui.ErrorBox
import com.meldalix.app.ui.Field
import com.meldalix.app.ui.Loading
import com.meldalix.app.ui.Notice
import com.meldalix.app.ui.PrimaryButton
import com.meldalix.app.ui.SectionCard
import kotlinx.coroutines.launch

/**
 * Labels for the text keys. A key absent here is shown by its raw name, through the fallback in
 * the field list.
 */
private val TEXT_LABELS = mapOf(
    "label" to "اسم الكود", "note" to "ملاحظة خاصة (إلك بس)", "public_owner_name" to "اسم المالك",
    "public_title" to "عنوان الصفحة", "public_description" to "الوصف", "public_image_url" to "رابط الصورة",
    "public_note" to "ملاحظة للي بيلاقيه", "public_facebook_url" to "رابط فيسبوك", "public_whatsapp_url" to "رابط واتساب",
    "card_name" to "الاسم على البطاقة", "card_phone1" to "هاتف 1", "card_phone2" to "هاتف 2",
    "card_phone3" to "هاتف 3", "card_phone4" to "هاتف 4", "card_email" to "البريد الإلكتروني",
    "card_website" to "الموقع الإلكتروني", "card_details" to "تفاصيل البطاقة", "card_location" to "المكان",
)
/**
 * Labels for the flag keys, with the same raw-key fallback as the text labels.
 */
private val FLAG_LABELS = mapOf(
    "quiet_enabled" to "وضع الهدوء (بلا تنبيهات)", "show_owner_name" to "إظهار اسم المالك",
    "show_title" to "إظهار العنوان", "show_description" to "إظهار الوصف", "show_image" to "إظهار الصورة",
    "show_note" to "إظهار الملاحظة", "show_facebook" to "إظهار فيسبوك", "show_whatsapp" to "إظهار واتساب",
    "show_business_card" to "إظهار بطاقة البيزنس", "allow_contact" to "السماح للي بيلاقيه يترك رقمه",
)

/** Keys of the fields that take several lines. */
private val MULTI_LINE = Regex(".*(note|description|details)")

/** One code: its scan link, active switch, editable fields and flags, and its scans. */
@Composable
fun QrDetailScreen(id: Int, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first load succeeds. While it is null the screen shows loading or the
    // error box.
    var d by remember { mutableStateOf<QrDetail?>(null) }
    var scans by remember { mutableStateOf(listOf<Scan>()) }
    var active by remember { mutableStateOf(false) }
    // Holds only load errors. Save and toggle errors go to the separate error holder further down.
    var err by remember { mutableStateOf<String?>(null) }
    // Key of the load effect, so each increment from the error box's retry refetches the detail
    // and its scans.
    var tick by remember { mutableStateOf(0) }
    // These five are plain MutableState holders rather than delegated vars, so they can be handed
    // to saveQr, which writes them from its coroutine.
    val text = remember { mutableStateOf(mapOf<String, String>()) }
    val flags = remember { mutableStateOf(mapOf<String, Boolean>()) }
    val warnings = remember { mutableStateOf(listOf<String>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Replaces the whole form with the given detail, dropping any unsaved edits, and syncs the
    // active switch.
    val show = { q: QrDetail -> d = q; text.value = q.text; flags.value = q.flags; active = q.qr.isActive }
    // A failed refetch does not reset d, so any detail already shown stays on screen.
    LaunchedEffect(tick) {
        err = null
        try { val (x, s) = Repo.qrGet(id); show(x); scans = s } catch (e: Exception) { err = e.message }
    }
    // Read once into a local so the null checks below smart-cast for the whole list.
    val x = d
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(x?.qr?.label ?: "") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "رجوع") } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Brand.bg, titleContentColor = Brand.text),
        )
    }, containerColor = Brand.bg) { pad ->
        val m = Modifier.padding(pad)
        // The error box takes over the screen only when nothing has loaded yet.
        if (err != null && x == null) Column(m) { ErrorBox(err!!) { tick++ } }
        else if (x == null) Loading(m)
        else LazyColumn(m.fillMaxSize().imePadding(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                SectionCard {
                    Text("رابط المسح (${x.qr.typeLabel})", style = MaterialTheme.typography.titleMedium)
                    Text(x.qr.scanUrl, color = Brand.gold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ Images.openUrl(ctx, x.qr.scanUrl) }) { Text("فتح") }
                        OutlinedButton({ Images.shareText(ctx, x.qr.scanUrl) }) { Text("مشاركة") }
                    }
                    SwitchRow("الكود فعّال", active) {
                        // The switch moves only once the server answers, to the state the server
                        // returns. A failure leaves it as it was and shows the message in the save
                        // error notice.
                        scope.launch { try { active = Repo.qrToggle(id) } catch (e: Exception) { error.value = e.message } }
                    }
                }
            }
            // Keys starting with card_phone get the phone keyboard and card_email the email
            // keyboard. Keys matching MULTI_LINE, such as note, public_note, public_description
            // and card_details, wrap over several lines. Each edit builds a new map, so the state
            // changes and recomposes.
            items(QrDetail.TEXT_KEYS) { k ->
                val kb = if (k.startsWith("card_phone")) KeyboardType.Phone else if (k.endsWith("email")) KeyboardType.Email else KeyboardType.Text
                Field(text.value[k] ?: "", { text.value += k to it }, TEXT_LABELS[k] ?: k, keyboard = kb,
                    singleLine = !k.matches(MULTI_LINE))
            }
            // A flag missing from the map counts as off.
            items(QrDetail.FLAG_KEYS) { k -> SwitchRow(FLAG_LABELS[k] ?: k, flags.value[k] == true) { flags.value += k to it } }
            // All warnings show in one error notice, one per line.
            if (warnings.value.isNotEmpty()) item { Notice(warnings.value.joinToString("\n"), error = true) }
            error.value?.let { item { Notice(it, error = true) } }
            item {
                PrimaryButton("حفظ", {
                    // Setting busy shows the button's loading state, and clearing error removes a
                    // stale message before saveQr runs against the detail as currently rendered.
                    busy.value = true
                    error.value = null
                    scope.launch { saveQr(x, show, ctx, text, flags, warnings, error, busy) }
                }, loading = busy.value)
            }
            item { Text("المسحات", style = MaterialTheme.typography.titleMedium) }
            if (scans.isEmpty()) item { Text("لسا ما حدا مسح هالكود", color = Brand.muted) }
            // One row per scan, addressed by index.
            items(scans.size) { ScanListItem(scans)(this, it) } // invoked, as ClaimQrButton in QrListScreen
        }
    }
}

/**
 * The whole row carries switch semantics and the Switch gets no handler. A tap anywhere on the
 * row, the switch included, therefore reaches onChange exactly once.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}
