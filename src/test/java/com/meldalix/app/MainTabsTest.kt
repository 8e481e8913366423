package com.meldalix.app

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.meldalix.app.data.Repo
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The main tabs: home, claiming from it, the scanner and the businesses tab. */
class MainTabsTest : AppTest() {
    @Test fun homeShowsStatsAndScansAndLeadsOn() {
        signUp("هدى")
        val qr = runBlocking { Repo.qrCreate("item", "شنطة", "") }.qr
        URL(qr.scanUrl + "?message=" + URLEncoder.encode("لقيتها", "UTF-8")).readText()
        launch()
        waitFor("أهلاً هدى", substring = true)
        click("🔔 تيليجرام غير مربوط", substring = true)
        waitFor("تنبيهات تيليجرام")
        click("الرئيسية")
        waitFor("مسح آخر 7 أيام")
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("✉️ لقيتها"))
        click("✉️ لقيتها")
        waitFor("رابط المسح (غرض)")
    }

    @Test fun homeRetriesAfterAnError() {
        signUp()
        System.setProperty("meldalix.api.base", "http://127.0.0.1:1/")
        launch()
        waitFor("تعذّر الاتصال", substring = true)
        System.setProperty("meldalix.api.base", api.base())
        click("إعادة المحاولة")
        waitFor("مسح آخر 7 أيام")
    }

    @Test fun claimsPrintedCodeThenRefusesItAgain() {
        signUp()
        launch()
        click("ربط قطعة")
        type("رمز التفعيل", "act-ab12-cd34-ef56")
        click("تفعيل وربط")
        waitFor("رابط المسح (غرض)")
        assertEquals(listOf("Keys"), runBlocking { Repo.qrList() }.map { it.label })

        activity.close()
        signUp()
        launch()
        click("ربط قطعة")
        type("رمز التفعيل", "ACT-AB12-CD34-EF56")
        click("تفعيل وربط")
        waitFor("Code already used")
        assertEquals(emptyList<Any>(), runBlocking { Repo.qrList() })
    }

    @Test fun claimsBusinessCardAndOpensIt() {
        signUp()
        launch()
        click("ربط قطعة")
        click("بطاقة بيزنس (BIZ-...)")
        type("رمز التفعيل", "BIZ-7K3M9Q2X")
        click("تفعيل وربط")
        waitFor("Café Meldalix")
        assertEquals(listOf("Café Meldalix"), runBlocking { Repo.bizList() }.map { it.name })
    }

    @Test fun scannerAsksForTheCameraThenShowsThePreview() {
        signUp()
        launch()
        waitFor("مسح آخر 7 أيام")
        ui.onNodeWithContentDescription("scan").performClick()
        waitFor("التطبيق بحاجة لإذن الكاميرا ليمسح الأكواد.")
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.CAMERA)
        activity.close()
        launch()
        ui.onNodeWithContentDescription("scan").performClick()
        waitFor("وجّه الكاميرا على كود QR")
    }

    @Test fun createsBusinessFromTheTabAndOpensIt() {
        signUp()
        launch()
        click("البيزنس")
        waitFor("منشآتي")
        ui.onNodeWithText("منشأة جديدة", useUnmergedTree = true).performClick()
        type("اسم النشاط", "مخبز الحارة")
        click("إنشاء")
        waitFor("حفظ")
        assertEquals(listOf("مخبز الحارة"), runBlocking { Repo.bizList() }.map { it.name })
    }
}
