/*
 * Provides the sign-in and sign-up screens. Both share one centered layout with a header above a
 * form. Each submit sets a busy flag, clears the old error and starts a coroutine that calls Repo.
 * On success the returned jwt goes to onLoggedIn. On failure the exception message is shown in a
 * Notice. The finally block always clears the busy flag. LoginScreen adds a Google path that first
 * fetches a client id, then an ID token, then exchanges that token through Repo.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.meldalix.app.data.GoogleAuth
import com.meldalix.app.data.Images
import com.meldalix.app.data.Repo
import com.meldalix.app.ui.Brand
import com.meldalix.app.ui.Field
import com.meldalix.app.ui.MeldalixLogo
import com.meldalix.app.ui.Notice
import com.meldalix.app.ui.PrimaryButton

import kotlinx.coroutines.launch

/** Shared auth layout: logo, title and subtitle centered above the content. */
@Composable
private fun AuthFrame(title: String, subtitle: String, content: @Composable () -> Unit) {
    // The system-bar and keyboard padding come before verticalScroll. This keeps the form clear of
    // the bars and the keyboard, and lets it scroll once the keyboard shrinks the space.
    Column(
        Modifier.fillMaxSize().systemBarsPadding().imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        MeldalixLogo(Modifier.width(200.dp))
        Spacer(Modifier.height(4.dp))
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, color = Brand.muted, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // The caller's content inherits the Column's 14dp spacing and centering, so forms add no
        // gaps of their own.
        content()
    }
}

@Composable
fun LoginScreen(onLoggedIn: (jwt: String, remember: Boolean) -> Unit, onRegister: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The email and the checkbox use rememberSaveable and survive activity recreation. The
    // password uses plain remember, so it is cleared when the activity is recreated.
    var email by rememberSaveable { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var rememberMe by rememberSaveable { mutableStateOf(true) }
    // Google and e-mail login have separate busy flags, so only the button that was tapped shows a
    // spinner.
    var busy by remember { mutableStateOf(false) }
    var googleBusy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AuthFrame("أهلاً فيك", "سجّل دخول لتدير أكوادك وبطاقاتك") {
        // The notice shows only while error is non-null. Each new attempt sets error back to null
        // before it starts.
        error?.let { Notice(it, error = true) }

        /* Google sign-in comes first, above the e-mail form. */
        GoogleButton(googleBusy) {
            // googleBusy is set before the coroutine starts, so GoogleButton turns off its click
            // handling at once and a second tap cannot start a parallel sign-in.
            googleBusy = true; error = null
            scope.launch {
                try {
                    val clientId = Repo.googleClientId()
                    // A null token ends the coroutine with no error shown. The finally block still
                    // resets googleBusy.
                    val idToken = GoogleAuth.getIdToken(ctx, clientId)
                        ?: return@launch // no token: nothing to do
                    // Only the first value of the pair is used.
                    val (jwt, _) = Repo.googleLogin(idToken)
                    // rememberMe is read when the call completes. A checkbox change made while the
                    // request runs therefore still counts.
                    onLoggedIn(jwt, rememberMe)
                } catch (e: Exception) { error = e.message ?: "حدث خطأ" }
                finally { googleBusy = false }
            }
        }

        // The two dividers share the width equally through weight(1f), which centers the label
        // between them.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            HorizontalDivider(Modifier.weight(1f), color = Brand.border)
            Text("  أو بالإيميل  ", color = Brand.faint, style = MaterialTheme.typography.bodySmall)
            HorizontalDivider(Modifier.weight(1f), color = Brand.border)
        }

        Field(email, { email = it }, "البريد الإلكتروني", keyboard = KeyboardType.Email)
        Field(pass, { pass = it }, "كلمة المرور", keyboard = KeyboardType.Password, isPassword = true)

        // The whole row is clickable, so tapping the label also flips the flag. The Checkbox
        // callback sets the value directly instead.
        Row(Modifier.fillMaxWidth().clickable { rememberMe = !rememberMe },
            verticalAlignment = Alignment.CenterVertically) {
            Checkbox(rememberMe, { rememberMe = it },
                colors = CheckboxDefaults.colors(checkedColor = Brand.accent, checkmarkColor = Brand.onAccent))
            Text("تذكرني على هذا الجهاز")
        }

        // The email must have non-whitespace text, but the password only needs to be non-empty. A
        // password made only of spaces still enables the button.
        PrimaryButton("دخول", enabled = email.isNotBlank() && pass.isNotEmpty(), loading = busy,
            onClick = {
                busy = true; error = null
                scope.launch {
                    try {
                        // Any exception from Repo.login is caught below. Its message, or a
                        // fallback text when the message is null, becomes the visible error.
                        val (jwt, _) = Repo.login(email, pass)
                        onLoggedIn(jwt, rememberMe)
                    } catch (e: Exception) {
                        error = e.message ?: "حدث خطأ"
                    } finally { busy = false }
                }
            })

        TextButton(onRegister) { Text("ما عندك حساب؟ أنشئ حساب") }
        // Opens a web page through Images.openUrl, using the composition's Context.
        TextButton({ Images.openUrl(ctx, "https://auth-portal.example/forgot.php") }) { Text("نسيت كلمة المرور؟") }
    }
}

/** White Google button with a blue G; shows a spinner while loading. */
@Composable
private fun GoogleButton(loading: Boolean, onClick: () -> Unit) {
    // Click handling is off while loading. This is the only guard against repeated Google taps.
    Row(
        Modifier.fillMaxWidth().height(52.dp)
            .background(Color.White, RoundedCornerShape(14.dp))
            .clickable(enabled = !loading, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // While loading, the spinner replaces the G and the label, and the fixed 52dp height keeps
        // the row from changing size.
        if (loading) CircularProgressIndicator(Modifier.size(22.dp),
            color = Brand.onAccent, strokeWidth = 2.dp)
        else {
            Text("G", color = Color(0xFF4285F4), fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(10.dp))
            Text("المتابعة بحساب Google", color = Color(0xFF1F1F1F),
                style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
fun RegisterScreen(onLoggedIn: (jwt: String, remember: Boolean) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AuthFrame("حساب جديد", "أنشئ حسابك خلال ثواني") {
        error?.let { Notice(it, error = true) }
        Field(name, { name = it }, "الاسم")
        Field(email, { email = it }, "البريد الإلكتروني", keyboard = KeyboardType.Email)
        // The hint text states the same 8-character minimum that the enable rule below checks.
        Field(pass, { pass = it }, "كلمة المرور (8 أحرف أو أكثر)", keyboard = KeyboardType.Password, isPassword = true)
        PrimaryButton("إنشاء الحساب",
            enabled = name.isNotBlank() && email.isNotBlank() && pass.length >= 8,
            loading = busy,
            onClick = {
                busy = true; error = null
                scope.launch {
                    try {
                        val (jwt, _) = Repo.register(name, email, pass)
                        // Registration always passes true for remember, because this screen has no
                        // checkbox.
                        onLoggedIn(jwt, true)
                    } catch (e: Exception) {
                        error = e.message ?: "حدث خطأ"
                    } finally { busy = false }
                }
            })
        // onBack is only invoked here; the screen does no navigation of its own.
        TextButton(onBack) { Text("عندك حساب؟ سجّل دخول") }
    }
}
