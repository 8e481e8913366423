package com.meldalix.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.meldalix.app.data.Api
import com.meldalix.app.data.Repo
import com.meldalix.app.data.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    private fun openSettings() { signUp(); launch(); click("الإعدادات") }
    private fun tap(text: String) { waitFor(text); ui.onNodeWithText(text).performScrollTo().performClick() }

    @Test fun linksAndUnlinksTelegram() {
        openSettings()
        click("ربط تيليجرام")
        waitFor("/link ", substring = true)
        val cmd = ui.onNode(hasText("/link ", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString("")
        assertTrue(api.telegramMessage("someone", cmd).startsWith("Linked"))
        click("تحديث")
        waitFor("حسابك مربوط", substring = true)
        waitFor("@someone", substring = true)
        click("إلغاء الربط")
        waitFor("غير مربوط", substring = true)
        assertFalse(runBlocking { Repo.me() }.user.telegramLinked)
    }

    @Test fun savesCooldownAndQuietHours() {
        openSettings()
        tap("5 دقائق")
        ui.onNode(hasText("من") and hasSetTextAction()).performScrollTo().performTextInput("22:00")
        ui.onNode(hasText("لحد") and hasSetTextAction()).performScrollTo().performTextInput("07:30")
        tap("حفظ")
        waitForServer { runBlocking { Repo.me() }.user.cooldownSeconds == 300 }
        val u = runBlocking { Repo.me() }.user
        assertEquals("22:00" to "07:30", u.quietFrom to u.quietTo)
    }

    @Test fun logsOut() {
        val token = signUp(); launch(); click("الإعدادات")
        tap("تسجيل الخروج")
        waitFor("أهلاً فيك")
        assertNull(Session.load(ctx))
        Api.token = token
        assertTrue(runCatching { runBlocking { Repo.me() } }.isFailure)
    }
}
