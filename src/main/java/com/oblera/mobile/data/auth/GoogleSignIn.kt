/*
 * Asks Credential Manager for a Google ID credential and returns its ID token string. It suspends
 * while the system sign-in flow runs. It fails if no credential comes back or if the credential is
 * of another type.
 */
package com.oblera.mobile.data.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * 以 Credential Manager 取得 Google ID token。
 */
object GoogleSignIn {
    private const val SERVER_CLIENT_ID =
        "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"

    suspend fun idToken(context: Context): String {
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(SERVER_CLIENT_ID)
            .setFilterByAuthorizedAccounts(false) // 不限於已授權過的帳號
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // getCredential throws a GetCredentialException when the user cancels or no matching
        // account is available.
        val response = CredentialManager.create(context).getCredential(context, request)
        val credential = response.credential
        // Anything other than a Google ID token credential throws IllegalStateException naming the
        // received type.
        check(credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) { "未支援的憑證類型：${credential.type}" }
        // createFrom parses the credential's data bundle to reach the token.
        return GoogleIdTokenCredential.createFrom(credential.data).idToken
    }
}
