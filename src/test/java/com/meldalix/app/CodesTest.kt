package com.meldalix.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import com.meldalix.app.data.Repo
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CodesTest : AppTest() {
    private fun scrollTo(t: String) = ui.onNode(hasScrollAction()).performScrollToNode(hasText(t))
    private fun typeInList(label: String, s: String) {
        scrollTo(label); type(label, s)
    }
    private fun openCode(label: String): Int {
        signUp()
        val id = runBlocking { Repo.qrCreate("item", label, "") }.qr.id
        launch(); click("أكوادي"); click(label)
        return id
    }

    @Test fun createsCodeAndOpensIt() {
        signUp(); launch()
        click("أكوادي"); click("كود جديد"); click("سيارة")
        type("اسم الكود", "سيارتي")
        click("إنشاء")
        waitFor("رابط المسح (سيارة)")
        val q = runBlocking { Repo.qrList() }.single()
        assertEquals("car" to "سيارتي", q.type to q.label)
    }

    @Test fun editsTogglesAndListsScans() {
        signUp()
        val d = runBlocking { Repo.qrCreate("item", "مفاتيح", "") }
        URL(d.qr.scanUrl + "?message=hi").readText()
        launch(); click("أكوادي"); click("مفاتيح")
        typeInList("اسم المالك", "سمير")
        scrollTo("حفظ"); click("حفظ")
        waitForServer { runBlocking { Repo.qrGet(d.qr.id) }.first.text["public_owner_name"] == "سمير" }
        scrollTo("الكود فعّال"); click("الكود فعّال")
        waitForServer { !runBlocking { Repo.qrGet(d.qr.id) }.first.qr.isActive }
        scrollTo("✉️ hi")
    }

    @Test fun refusedValueShowsWarning() {
        val id = openCode("محفظة")
        typeInList("رابط فيسبوك", "facebook")
        scrollTo("حفظ"); click("حفظ")
        ui.waitUntil(10_000) { runCatching { scrollTo("public_facebook_url: not an http(s) URL, not saved") }.isSuccess }
        assertEquals("", runBlocking { Repo.qrGet(id) }.first.text["public_facebook_url"])
    }
}
