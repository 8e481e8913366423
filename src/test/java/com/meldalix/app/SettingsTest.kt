package com.meldalix.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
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
        click("5 دقائق")
        type("من", "22:00")
        type("لحد", "07:30")
        click("حفظ")
        waitForServer { runBlocking { Repo.me() }.user.cooldownSeconds == 300 }
        val u = runBlocking { Repo.me() }.user
        assertEquals("22:00" to "07:30", u.quietFrom to u.quietTo)
    }

    @Test fun logsOut() {
        val token = signUp(); launch(); click("الإعدادات")
        click("تسجيل الخروج")
        waitFor("أهلاً فيك")
        assertNull(Session.load(ctx))
        Api.token = token
        assertTrue(runCatching { runBlocking { Repo.me() } }.isFailure)
    }
}
