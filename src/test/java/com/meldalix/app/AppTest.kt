package com.meldalix.app

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.meldalix.app.data.Repo
import com.meldalix.app.data.Session
import com.meldalix.stubs.StubApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

/** Runs the app from MainActivity against the stub API, as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /** Effects run on the main thread, as in the app. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val ui = createEmptyComposeRule(Dispatchers.Main)
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var activity: ActivityScenario<MainActivity>

    /** Registers a new account on the stub API and stores its session, as "remember me" does. */
    fun signUp(name: String = "سارة"): String = runBlocking {
        Repo.register(name, "user${seq++}@mail.test", "password1").first
    }.also { Session.save(ctx, it) }

    /**
     * The host as Android is: Robolectric's credential service never answers, so it is marked
     * absent, as on a phone without one (Credential Manager then takes the provider that the
     * manifest names), and it starts no content provider of the manifest, so ML Kit's is started
     * (once: its context outlives a test).
     */
    @Before fun host() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        if (runCatching { MlKitContext.getInstance() }.isFailure)
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.meldalix.app.mlkitinitprovider")
    }

    fun launch() { activity = ActivityScenario.launch(MainActivity::class.java) }

    /** Waits until the text shows: the app loads over the network. */
    @OptIn(ExperimentalTestApi::class)
    fun waitFor(text: String, substring: Boolean = false) =
        ui.waitUntilAtLeastOneExists(hasText(text, substring), 10_000)

    /** Waits until the server holds what the app sent; the main thread runs meanwhile. */
    fun waitForServer(check: () -> Boolean) = ui.waitUntil(10_000) { ui.waitForIdle(); check() }

    @After fun close() { if (::activity.isInitialized) activity.close() }

    /** The node, scrolled into view first where it lies in a scrolling column. */
    private fun shown(node: SemanticsMatcher): SemanticsNodeInteraction {
        val inScroll = node and hasAnyAncestor(hasScrollAction())
        if (ui.onAllNodes(inScroll).fetchSemanticsNodes().isNotEmpty()) ui.onNode(inScroll).performScrollTo()
        return ui.onNode(node)
    }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        shown(hasText(text, substring)).performClick()
    }

    fun type(label: String, text: String) = shown(hasText(label) and hasSetTextAction()).performTextInput(text)

    companion object {
        lateinit var api: StubApi
        private var seq = 0

        @BeforeClass @JvmStatic fun startApi() {
            api = StubApi.start(0)
            System.setProperty("meldalix.api.base", api.base())
        }

        @AfterClass @JvmStatic fun stopApi() = api.stop()
    }
}
