package com.oblera.mobile.data.store

import com.oblera.mobile.data.api.ApiClient
import com.oblera.mobile.data.api.ApiException
import com.oblera.mobile.data.model.AuthResponse
import com.oblera.mobile.data.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 登入狀態：token 與目前使用者。token 存於 [TokenStore]，啟動時由 [hydrate] 取回。
 */
class AuthStore(private val api: ApiClient, private val tokenStore: TokenStore) {
    private val _token = MutableStateFlow<String?>(null)
    val token: StateFlow<String?> = _token

    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user

    /** True once [hydrate] has finished, signed in or not. */
    private val _hydrated = MutableStateFlow(false)
    val hydrated: StateFlow<Boolean> = _hydrated

    /**
     * Takes the stored token and the user from /me. A rejected token (401) is cleared; any other
     * failure keeps the token, so an unreachable server does not sign the user out.
     */
    suspend fun hydrate() {
        try {
            val stored = tokenStore.get() ?: return
            _token.value = stored
            try {
                _user.value = api.me()
            } catch (e: ApiException) {
                if (e.status == 401) logout()
            } catch (_: Exception) {
            }
        } finally {
            _hydrated.value = true
        }
    }

    suspend fun loginDev(name: String, email: String) = keep(api.loginDev(name, email))

    suspend fun loginGoogle(idToken: String) = keep(api.loginGoogle(idToken))

    private fun keep(res: AuthResponse) {
        tokenStore.set(res.token)
        _user.value = res.user
        _token.value = res.token
    }

    fun setUser(user: User) { _user.value = user }

    fun logout() {
        tokenStore.clear()
        _token.value = null
        _user.value = null
    }
}
