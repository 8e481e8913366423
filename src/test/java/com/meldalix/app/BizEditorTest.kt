package com.meldalix.app

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.meldalix.app.data.Repo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

class BizEditorTest : AppTest() {
    private fun openBiz(name: String): Int {
        signUp()
        val id = runBlocking { Repo.bizCreate(name) }
        launch(); click("البيزنس"); click(name); waitFor("حفظ")
        return id
    }

    @Test fun editsSavesAndDeletes() {
        val id = openBiz("مطعم الأصالة")
        type("العنوان", "شارع الحمرا")
        click("إضافة زر")
        type("عنوان الزر", "المنيو")
        type("الرابط", "https://menu.test/a")
        click("حفظ")
        waitForServer { runBlocking { Repo.bizGet(id) }.buttons.isNotEmpty() }
        val d = runBlocking { Repo.bizGet(id) }
        assertEquals("شارع الحمرا", d.business.text["business_address"])
        assertEquals(listOf("المنيو" to "https://menu.test/a"), d.buttons.map { it.title to it.url })

        click("حذف النشاط")
        click("حذف")
        waitFor("منشآتي")
        assertTrue(runBlocking { Repo.bizList() }.none { it.id == id })
    }

    @Test fun saysWhenNoNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(false)
        openBiz("صيدلية")
        waitFor("جهازك ما فيه NFC")
    }

    /** The state line follows the adapter on resume; reader mode runs from start until the screen is left. */
    @Test fun writesNfcUntilScreenLeft() {
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        openBiz("مقهى")
        waitFor("شغّله", substring = true)
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(ctx))
        nfc.setEnabled(true)
        activity.moveToState(Lifecycle.State.STARTED); ui.waitForIdle()
        activity.moveToState(Lifecycle.State.RESUMED)
        click("ابدأ الكتابة")
        waitFor("قرّب البطاقة", substring = true)
        assertTrue(nfc.isInReaderMode)

        nfc.dispatchTagDiscovered(ShadowNfcAdapter.createMockTag())
        waitFor("نوع البطاقة غير مدعوم", substring = true)

        ui.onNodeWithContentDescription("رجوع").performClick()
        waitFor("منشآتي")
        assertFalse(nfc.isInReaderMode)
    }
}
