/*
 * Edits one business, loaded with Repo.bizGet. The loaded values are split into separate editable
 * states: a text map, an hours map, the button list and the bytes of newly picked images. The
 * section composables write into these states, and Save sends them all through Repo.bizSave and
 * then reloads, which replaces the edits with the server's copy and clears pending images. A
 * single photo picker serves the profile, cover and button images, and `pickTarget` must be set
 * before each launch so that the result reaches the right slot. Delete goes through a confirmation
 * dialog, and the NFC section writes the business's saved public link to a tag.
 */
package com.meldalix.app.ui.screens

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.meldalix.app.data.BizButton
import com.meldalix.app.data.BizEditData
import com.meldalix.app.data.NfcWriter
import com.meldalix.app.data.Repo
import com.meldalix.app.ui.Brand
import com.meldalix.app.ui.ErrorBox
import com.meldalix.app.ui.Field
import com.meldalix.app.ui.Loading
import com.meldalix.app.ui.Notice
import com.meldalix.app.ui.PrimaryButton
import com.meldalix.app.ui.SectionCard
import kotlinx.coroutines.launch

/** Business editor: texts, contacts, hours, buttons, images; save, delete and NFC writing. */
@Composable
fun BizEditorScreen(id: Int, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load. A later failed reload leaves the previous data
    // in place.
    var data by remember { mutableStateOf<BizEditData?>(null) }
    // Holds only load errors. Save failures go to `warnings` instead.
    var err by remember { mutableStateOf<String?>(null) }
    // Incrementing this counter restarts the LaunchedEffect below, which fetches the business
    // again.
    var reload by remember { mutableStateOf(0) }
    // Keyed by field names such as "business_name". A missing key reads as an empty string in the
    // editor.
    val text = remember { mutableStateOf(mapOf<String, String>()) }
    val hours = remember { mutableStateOf(mapOf<String, String>()) }
    val buttons = remember { mutableStateOf(listOf<BizButton>()) }
    // Bytes of a newly picked profile image. Null means the saved image, if any, stays as it is.
    val newProfile = remember { mutableStateOf<ByteArray?>(null) }
    val newCover = remember { mutableStateOf<ByteArray?>(null) }
    // One picker serves every image slot, so this records where the next picked image should go.
    val pickTarget = remember { mutableStateOf<PickTarget>(PickTarget.Profile) }
    var saving by remember { mutableStateOf(false) }
    var warnings by remember { mutableStateOf(listOf<String>()) }
    var confirmDelete by remember { mutableStateOf(false) }
    // A null uri, when the picker is closed without a choice, does nothing. Otherwise pickImage
    // runs in a coroutine with all the slots it may fill.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { pickImage(ctx, pickTarget.value, uri, newProfile, newCover, buttons) }
    }

    // Each load (first, retry, after save) replaces the edited state with what the server holds.
    LaunchedEffect(reload) {
        // Clears the old error first, so that a retry with no data shows Loading instead of the
        // stale error box.
        err = null
        try {
            val d = Repo.bizGet(id)
            text.value = d.business.text
            hours.value = d.business.hours
            buttons.value = d.buttons
            // Pending picks are dropped on every load, because after a save they are already on
            // the server.
            newProfile.value = null
            newCover.value = null
            // `data` is assigned last, after all the editable states hold the new values.
            data = d
        } catch (e: Exception) {
            // Once data exists, a later failure shows this message as a notice above Save instead
            // of replacing the editor.
            err = e.message
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(data?.business?.biz?.name ?: "") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.Filled.ArrowBack, "رجوع") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Brand.bg, titleContentColor = Brand.text, navigationIconContentColor = Brand.text,
                ),
            )
        },
        containerColor = Brand.bg,
    ) { pad ->
        val d = data
        when {
            // The error box takes over the screen only while nothing has loaded yet.
            d == null && err != null -> Column(Modifier.padding(pad)) { ErrorBox(err!!) { reload++ } }
            d == null -> Loading(Modifier.padding(pad))
            else -> Column(
                Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                val biz = d.business.biz
                // Reads one text field from the map, giving an empty string when the key is
                // absent.
                fun field(key: String) = text.value[key] ?: ""
                SectionCard {
                    Title("المعلومات الأساسية")
                    // These key strings become the keys of the map that bizSave receives.
                    Field(field("business_name"), { setBizEditorText(text, "business_name", it) }, "اسم النشاط", maxLength = 150)
                    Field(field("business_category"), { setBizEditorText(text, "business_category", it) }, "التصنيف", placeholder = "مطعم، عيادة، مقهى...", maxLength = 100)
                    Field(field("business_description"), { setBizEditorText(text, "business_description", it) }, "الوصف", maxLength = 2000, singleLine = false)
                    Field(field("business_address"), { setBizEditorText(text, "business_address", it) }, "العنوان", maxLength = 255)
                }
                // Each section receives the same state holder it edits, so every change goes
                // straight into what Save sends.
                SectionCard { Title("التواصل"); SectionContact(text) }
                SectionCard { Title("السوشال ميديا"); SectionSocial(text) }
                SectionCard { Title("أوقات الدوام"); HoursContent(hours) }
                // The button section gets the loaded data along with the shared picker and its
                // target.
                SectionCard { Title("الأزرار"); SectionButtons(d, buttons, picker, pickTarget) }
                SectionCard {
                    Title("الصور")
                    // A pending pick is described before the saved URL, so a new image shows as
                    // waiting to be uploaded.
                    ImageRow("صورة البروفايل", newProfile.value, biz.profileUrl) {
                        pickBizEditorImage(picker, pickTarget, PickTarget.Profile)
                    }
                    ImageRow("صورة الغلاف", newCover.value, biz.coverUrl) {
                        pickBizEditorImage(picker, pickTarget, PickTarget.Cover)
                    }
                }
                // Uses the saved public URL, so unsaved edits have no effect on what gets written
                // to the tag.
                NfcSection(biz.publicUrl)
                err?.let { Notice(it, error = true) }
                // All save warnings are shown in one error notice, one per line.
                if (warnings.isNotEmpty()) Notice(warnings.joinToString("\n"), error = true)
                // `saving` is set before the coroutine starts, so the button shows its spinner and
                // ignores taps at once. Old warnings are cleared too.
                PrimaryButton("حفظ", {
                    saving = true
                    warnings = emptyList()
                    scope.launch {
                        try {
                            // Sends the current states. Null image bytes mean that image is left
                            // unchanged, and the call returns a list of warnings.
                            val w = Repo.bizSave(id, text.value, hours.value, buttons.value, newProfile.value, newCover.value)
                            // An empty list stays empty. Otherwise a heading is put in front:
                            // ["x"] becomes [heading, "x"]. The success toast still shows when
                            // there are warnings.
                            warnings = if (w.isEmpty()) w else listOf("في أشياء ما انحفظت:") + w
                            Toast.makeText(ctx, "تم الحفظ ✅", Toast.LENGTH_SHORT).show()
                            // Reloading replaces the edits with the server's version and clears
                            // the pending images.
                            reload++
                        } catch (e: Exception) {
                            // On failure nothing is reloaded, so the edits and pending images stay
                            // for another try.
                            warnings = listOf(e.message ?: "فشل الحفظ")
                        } finally {
                            // Runs whether the save succeeded or failed, so the button never stays
                            // in its loading state.
                            saving = false
                        }
                    }
                }, loading = saving)
                // This only opens the confirmation dialog. The delete itself happens from the
                // dialog.
                OutlinedButton({ confirmDelete = true }, Modifier.fillMaxWidth()) { Text("حذف النشاط", color = Brand.Danger) }
            }
        }
    }

    val biz = data?.business?.biz
    // The dialog is drawn outside the Scaffold and only once a business has loaded, since it needs
    // the business's name.
    if (confirmDelete && biz != null) {
        // Confirming closes the dialog before deleteBiz starts, and deleteBiz receives onBack.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("حذف النشاط؟") },
            text = { Text("رح ينحذف \"${biz.name}\" مع كل أزراره وصوره، وما فيك ترجعه.") },
            containerColor = Brand.surface,
            confirmButton = {
                TextButton({ confirmDelete = false; scope.launch { deleteBiz(biz, onBack, ctx) } }) {
                    // The confirm label uses the danger colour, like the delete button that opened
                    // the dialog.
                    Text("حذف", color = Brand.Danger)
                }
            },
            dismissButton = { TextButton({ confirmDelete = false }) { Text("إلغاء") } },
        )
    }
}

@Composable
private fun Title(t: String) = Text(t, style = MaterialTheme.typography.titleMedium, color = Brand.text)

/** One image slot: its current state as text and a pick button. */
@Composable
private fun ImageRow(label: String, picked: ByteArray?, url: String, onPick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label)
            val state = when {
                // The size uses integer division: 1500 bytes shows as 1 KB, and anything under
                // 1024 bytes shows as 0 KB.
                picked != null -> "صورة جديدة (${picked.size / 1024} KB) — بتنرفع مع الحفظ"
                url.isNotBlank() -> "في صورة محفوظة"
                else -> "ما في صورة"
            }
            Text(state, color = Brand.muted, style = MaterialTheme.typography.bodySmall)
        }
        // Uses the same label helper as the image buttons in ButtonEditor.
        OutlinedButton(onPick) { ButtonImageLabel(picked, url.isNotBlank()) }
    }
}

/** Writes the public page link on an NFC tag; reader mode ends when the screen is left. */
@Composable
private fun NfcSection(url: String) {
    // The cast throws ClassCastException if the composition's context is not an Activity.
    val activity = LocalContext.current as Activity
    // Read on each resume, so turning NFC on in the settings shows on return.
    val life by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // The checkbox is disabled while listening, so the lock choice passed to start is the one
    // still shown.
    var lock by remember { mutableStateOf(false) }
    var listening by remember { mutableStateOf(false) }
    // Filled by NfcWriter's callback with whether the write succeeded and the message to show.
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Stops reader mode when this section leaves the composition.
    DisposableEffect(activity) { onDispose { NfcWriter.stop(activity) } }
    SectionCard {
        Title("كتابة على بطاقة NFC")
        // The NFC state is checked again only when the lifecycle state changes, not on every
        // recomposition.
        when (remember(life) { NfcWriter.state(activity) }) {
            NfcWriter.State.UNSUPPORTED -> Text("جهازك ما فيه NFC", color = Brand.muted)
            NfcWriter.State.DISABLED -> Text("الـ NFC مطفي — شغّله من إعدادات الجهاز", color = Brand.muted)
            NfcWriter.State.READY -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(lock, { lock = it }, enabled = !listening)
                    Text("اقفل البطاقة بعد الكتابة (ما بتنعدّل بعدها)")
                }
                if (listening) Text("قرّب البطاقة من ظهر الموبايل...", color = Brand.gold)
                result?.let { Notice(it.second, error = !it.first) }
                PrimaryButton(if (listening) "إيقاف" else "ابدأ الكتابة", {
                    // The old result is cleared, the writer is started or stopped, and then the
                    // flag flips to match.
                    result = null
                    if (listening) NfcWriter.stop(activity)
                    else NfcWriter.start(activity, url, lock) { ok, msg -> result = ok to msg }
                    listening = !listening
                })
            }
        }
    }
}
