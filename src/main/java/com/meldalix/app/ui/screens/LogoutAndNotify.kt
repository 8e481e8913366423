/*
 * Suspends until Repo logout finishes, then calls onLoggedOut; if logout throws, the callback is
 * skipped.
 */
package com.meldalix.app.ui.screens

import com.meldalix.app.data.Repo

internal suspend fun logoutAndNotify(onLoggedOut: () -> Unit) {
    Repo.logout()
    onLoggedOut()
}
