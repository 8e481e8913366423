package com.meldalix.app.data

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/** Google sign-in through Credential Manager. */
object GoogleAuth {
    /**
     * The Google ID token for the server's [clientId], or null when the person cancels. Other
     * failures throw.
     */
    suspend fun getIdToken(ctx: Context, clientId: String): String? {
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(clientId)
            .setFilterByAuthorizedAccounts(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val result = try {
            CredentialManager.create(ctx).getCredential(ctx, request)
        } catch (e: GetCredentialCancellationException) {
            return null
        }
        return GoogleIdTokenCredential.createFrom(result.credential.data).idToken
    }
}
