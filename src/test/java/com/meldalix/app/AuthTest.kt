package com.meldalix.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import com.meldalix.app.data.Api
import com.meldalix.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class AuthTest : AppTest() {
    @Test fun googleSignInOpensHome() {
        launch()
        click("المتابعة بحساب Google")
        waitFor("أهلاً Google User", substring = true)
        assertNotNull(Session.load(ctx))
    }
}
