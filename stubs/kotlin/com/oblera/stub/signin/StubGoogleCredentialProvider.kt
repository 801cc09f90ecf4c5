// Stand-in (tests only) for the Google sign-in service behind androidx.credentials' CredentialManager,
// which cannot run here. CredentialManager picks it as the pre-Android-14 provider named by the
// `androidx.credentials.CREDENTIAL_PROVIDER_KEY` meta-data in stubs/AndroidManifest.xml (merged into
// the test manifest by tools/android-libs.sh) once [StubGoogleSignIn.install] has hidden the
// framework "credential" service (Robolectric's never answers), as on a device without that service.
// It answers every request with a Google ID token credential for [StubGoogleSignIn.account], whose
// token the server stand-in's /auth/google decodes.
package com.oblera.stub.signin

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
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
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.shadows.ShadowServiceManager

/** The stand-in's account and what the next sign-in answers. */
object StubGoogleSignIn {
    data class Account(val id: String, val email: String, val name: String)

    val DEFAULT_ACCOUNT = Account("g-100001", "google.user@demo.local", "谷歌測試")

    /** Signed in as this account; null = the user cancels the account picker. */
    @Volatile var account: Account? = DEFAULT_ACCOUNT

    /** When set, the sign-in fails with it (checked before [account]). */
    @Volatile var failure: GetCredentialException? = null

    /**
     * Registers the stand-in for this test: Robolectric (SDK 35) serves a framework "credential"
     * service whose binder never calls back, and CredentialManager prefers it; without it,
     * CredentialManager takes the provider named in stubs/AndroidManifest.xml. Also resets the
     * account and failure. Call before the test's first sign-in.
     */
    fun install() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        account = DEFAULT_ACCOUNT
        failure = null
    }

    /** `base64url(header).base64url(payload).` with an empty signature. */
    fun idToken(a: Account): String {
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject().put("iss", "stub-google").put("sub", a.id).put("email", a.email).put("name", a.name)
        return b64(header.toString()) + "." + b64(payload.toString()) + "."
    }

    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

class StubGoogleCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val failure = StubGoogleSignIn.failure
        val account = StubGoogleSignIn.account
        executor.execute {
            when {
                failure != null -> callback.onError(failure)
                account == null -> callback.onError(GetCredentialCancellationException("使用者取消"))
                else -> callback.onResult(GetCredentialResponse(
                    GoogleIdTokenCredential.Builder()
                        .setId(account.email)
                        .setDisplayName(account.name)
                        .setIdToken(StubGoogleSignIn.idToken(account))
                        .build()
                ))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("stand-in signs in only")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}
