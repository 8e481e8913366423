/*
 * Stand-in for Google's sign-in service (Play services' credential provider), which can't be had
 * here. Credential Manager finds it through the app's manifest, as it finds the real provider, and
 * it hands back an ID token for one stand-in account, signed by StubGoogle, which the stub API's
 * auth/google accepts.
 */
package com.meldalix.stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

/**
 * Unlike Play services, which shows an account picker, this provider reports itself available and
 * returns the fixed companion account at once, ignoring the option's nonce and the cancellation
 * signal.
 */
class StubGoogleProvider(@Suppress("unused") private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        executor.execute {
            if (option == null) callback.onError(NoCredentialException("No Google account option"))
            else callback.onResult(GetCredentialResponse(
                GoogleIdTokenCredential.Builder().setId(EMAIL).setDisplayName(NAME)
                    .setIdToken(StubGoogle.issue(option.serverClientId, EMAIL, NAME)).build()))
        }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    /**
     * Clearing holds no state here, so it reports success without signing anything out.
     */
    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        const val EMAIL = "google.user@gmail.test"
        const val NAME = "Google User"
    }
}
