/*
 * Restores a stored session token into Api at startup, then shows the signed-in root or the
 * sign-in root based on one Compose state flag. Login, logout and any 401 from Api each flip that
 * flag and call Session.save, so the stored session follows the screen being shown.
 */
package com.meldalix.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.meldalix.app.data.Api
import com.meldalix.app.data.Session
import com.meldalix.app.ui.AppRoot
import com.meldalix.app.ui.AuthRoot
import com.meldalix.app.ui.Brand
import com.meldalix.app.ui.MeldalixTheme

class MainActivity : ComponentActivity() {

    /**
     * This is Compose state, so each write recomposes the content and swaps AppRoot and AuthRoot.
     * Every write shown happens on the main thread.
     */
    private var loggedIn by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // restore the saved session token
        val saved = Session.load(this)
        // This is set before setContent, so requests made by a restored AppRoot send this token in
        // the X-Auth-Token header.
        Api.token = saved
        loggedIn = saved != null

        // if any API call returns 401, wipe the local session
        // and send the user back to login
        val main = Handler(Looper.getMainLooper())
        // Api.execute calls this on an IO dispatcher thread, and only when a 401 body still parsed
        // as JSON. Posting to the main looper moves the Session.save and state write onto the UI
        // thread.
        Api.onUnauthorized = {
            main.post {
                Session.save(this, null)
                loggedIn = false
            }
        }

        setContent {
            MeldalixTheme {
                // RTL layout
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Brand.bg),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Only this flag picks the root. AuthRoot gets no token until onLoggedIn
                        // reports one.
                        if (loggedIn) {
                            // Logout passes null to Session.save before clearing the flag, the
                            // same as the 401 path.
                            AppRoot(onLoggedOut = {
                                Session.save(this@MainActivity, null)
                                loggedIn = false
                            })
                        } else {
                            AuthRoot(onLoggedIn = { token, remember ->
                                Session.save(this@MainActivity, token, remember)
                                loggedIn = true
                            })
                        }
                    }
                }
            }
        }
    }
}
