package com.meldalix.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.meldalix.app.data.Api
import com.meldalix.app.data.Repo
import com.meldalix.app.data.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Start, log in, register, Google, forgot password, and a 401. */
class AuthTest : AppTest() {
    private fun logIn(remember: Boolean): String {
        val email = "login${System.nanoTime()}@mail.test"
        runBlocking { Repo.register("ليلى", email, "password1") }
        launch()
        waitFor("أهلاً فيك")
        type("البريد الإلكتروني", email)
        type("كلمة المرور", "password1")
        if (!remember) click("تذكرني على هذا الجهاز")
        click("دخول")
        waitFor("أهلاً ليلى", substring = true)
        return email
    }

    @Test fun startOpensTabsWithStoredSessionElseLogin() {
        launch()
        waitFor("أهلاً فيك")
        activity.close()
        signUp("مازن")
        launch()
        waitFor("أهلاً مازن", substring = true)
    }

    @Test fun logInWithRememberMeStoresTheToken() {
        logIn(remember = true)
        assertEquals(Api.token, Session.load(ctx))
    }

    @Test fun logInWithoutRememberMeKeepsTheTokenForThisRunOnly() {
        logIn(remember = false)
        assertNull(Session.load(ctx))
        assertNotNull(Api.token)
        waitFor("مسح آخر 7 أيام")
    }

    @Test fun wrongPasswordShowsTheServersError() {
        launch()
        type("البريد الإلكتروني", "nobody@mail.test")
        type("كلمة المرور", "wrong-pass")
        click("دخول")
        waitFor("Wrong e-mail or password")
        assertNull(Session.load(ctx))
    }

    @Test fun registerNeedsEightCharactersThenOpensHome() {
        launch()
        click("ما عندك حساب؟ أنشئ حساب")
        type("الاسم", "رامي")
        type("البريد الإلكتروني", "rami${System.nanoTime()}@mail.test")
        type("كلمة المرور (8 أحرف أو أكثر)", "1234567")
        ui.onNodeWithText("إنشاء الحساب").assertIsNotEnabled()
        type("كلمة المرور (8 أحرف أو أكثر)", "8")
        ui.onNodeWithText("إنشاء الحساب").assertIsEnabled()
        click("إنشاء الحساب")
        waitFor("أهلاً رامي", substring = true)
        assertNotNull(Session.load(ctx))
    }

    @Test fun googleSignInOpensHome() {
        launch()
        click("المتابعة بحساب Google")
        waitFor("أهلاً Google User", substring = true)
        assertNotNull(Session.load(ctx))
    }

    @Test fun forgotPasswordOpensTheResetPage() {
        launch()
        click("نسيت كلمة المرور؟")
        val intent = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://auth-portal.example/forgot.php", intent.dataString)
    }

    @Test fun unauthorizedReplyReturnsToLogin() {
        signUp()
        launch()
        waitFor("مسح آخر 7 أيام")
        runBlocking { Repo.logout() } // the server forgets the session
        click("البيزنس")
        waitFor("أهلاً فيك")
        assertNull(Session.load(ctx))
    }
}
