/*
 * Lets the user claim a printed code as either a personal QR item or a business card, typed in or
 * reached through the in-app scanner. The selected type and the typed code are held in saveable
 * state, while the busy flag and the error message use plain remember. Pressing the primary button
 * starts a coroutine that calls Repo.qrClaim or Repo.bizClaim, depending on the type. On success
 * the screen removes itself from the back stack and opens the claimed item's route. On failure the
 * exception's message appears in an error Notice.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.meldalix.app.data.Repo
import com.meldalix.app.ui.Brand
import com.meldalix.app.ui.Field
import com.meldalix.app.ui.Notice
import com.meldalix.app.ui.PrimaryButton
import com.meldalix.app.ui.Routes
import com.meldalix.app.ui.SectionCard
import java.util.Locale
import kotlinx.coroutines.launch

/** Activates a printed code (ACT-... QR or BIZ-... business card) and opens the claimed item. */
@Composable
fun ClaimScreen(kind: String, initialCode: String, nav: NavHostController) {
    val scope = rememberCoroutineScope()
    // Any kind other than exactly "biz", including an empty string, starts the screen in QR mode.
    var type by rememberSaveable { mutableStateOf(if (kind == "biz") "biz" else "qr") }
    // The initial value is read only on first composition, so a later different initialCode does
    // not overwrite what the user has typed.
    var code by rememberSaveable { mutableStateOf(initialCode) }
    // busy and err are not saveable, so after recreation the spinner and any error notice start
    // cleared.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    Scaffold(topBar = {
        TopAppBar(
            title = { },
            navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.Filled.ArrowBack, "رجوع") } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Brand.bg),
        )
    }, containerColor = Brand.bg) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SectionCard {
                Text("شو نوع القطعة؟", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    ChoiceChip("QR شخصي (ACT-...)", type == "qr") { type = "qr" }
                    ChoiceChip("بطاقة بيزنس (BIZ-...)", type == "biz") { type = "biz" }
                }
                Text(
                    "اكتب رمز التفعيل المطبوع على الكرت أو الفاتورة. بعد التفعيل بتصير القطعة ملكك وبتقدر تعدّل بياناتها.",
                    color = Brand.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // An exception whose message is null sets err to null, so that failure shows no notice
            // at all.
            err?.let { Notice(it, error = true) }

            // Input is upper-cased with Locale.ROOT so that device-locale casing rules cannot
            // change ASCII letters. For example, "act-ab12" becomes "ACT-AB12". The placeholder
            // text switches with the selected type.
            Field(
                code, { code = it.uppercase(Locale.ROOT) },
                "رمز التفعيل",
                placeholder = if (type == "qr") "ACT-AB12-CD34-EF56" else "BIZ-XXXXXXXX",
            )

            // Reuse the in-app scanner.
            OutlinedButton(onClick = { nav.navigate(Routes.SCAN) }) {
                // The horizontal padding applies on both sides, so the icon and label are about
                // 8dp apart.
                Icon(Icons.Filled.QrCodeScanner, null); Spacer(Modifier.padding(horizontal = 4.dp))
                Text("امسح بالكاميرا")
            }

            // The button stays disabled while the code is blank. The error is cleared before each
            // attempt, so a stale message does not linger during a retry.
            PrimaryButton("تفعيل وربط", onClick = {
                busy = true; err = null
                scope.launch {
                    // Any Exception from either claim call lands in err. The finally block turns
                    // busy off whether the call succeeded or failed.
                    try {
                        if (type == "qr") {
                            val detail = Repo.qrClaim(code)
                            // Popping first replaces this screen with the item's page, so pressing
                            // Back from the item skips the claim form.
                            nav.popBackStack(); nav.navigate(Routes.qr(detail.qr.id))
                        } else {
                            // bizClaim returns the business id directly, whereas qrClaim returns a
                            // detail object whose qr.id is used for the route.
                            val id = Repo.bizClaim(code)
                            nav.popBackStack(); nav.navigate(Routes.biz(id))
                        }
                    } catch (e: Exception) { err = e.message } finally { busy = false }
                }
            }, loading = busy, enabled = code.isNotBlank())
        }
    }
}
