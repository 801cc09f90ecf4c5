/*
 * Holds the state of one user's profile screen as read-only StateFlows backed by private mutable
 * ones. Each load fetches the profile, then the user's feed, then the user's alerts, in that
 * order. The follow and copy actions call the API first and change the local profile copy only
 * after the call returns. Failures are mostly shown as toasts.
 */
package com.oblera.mobile.ui.screens.user

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.api.ApiException
import com.oblera.mobile.data.model.FeedEvent
import com.oblera.mobile.data.model.PublicAlert
import com.oblera.mobile.data.model.UserProfile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * userId is fixed for this instance, and init calls load, so creating the view model starts the
 * network requests at once.
 */
class UserProfileViewModel(
    private val container: AppContainer,
    private val userId: String,
) : ViewModel() {
    private val _profile = MutableStateFlow<UserProfile?>(null)
    val profile: StateFlow<UserProfile?> = _profile

    private val _events = MutableStateFlow<List<FeedEvent>>(emptyList())
    val events: StateFlow<List<FeedEvent>> = _events

    private val _alerts = MutableStateFlow<List<PublicAlert>>(emptyList())
    val alerts: StateFlow<List<PublicAlert>> = _alerts
    private val _alertsDenied = MutableStateFlow(false)
    val alertsDenied: StateFlow<Boolean> = _alertsDenied

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    init {
        load()
    }

    fun load() {
        // refreshing stays true for the whole run, and finally resets it on success, failure or
        // cancellation. If the profile request fails, the feed and alerts are skipped. A feed
        // failure is swallowed by runCatching, so the previous events stay.
        viewModelScope.launch {
            _refreshing.value = true
            try {
                val p = container.api.userProfile(userId)
                _profile.value = p
                runCatching {
                    val fp = container.api.userFeed(userId)
                    _events.value = fp.items
                }
                loadAlerts()
            } catch (e: CancellationException) {
                // Leaving the screen cancels the load; that is no failure to report.
                throw e
            } catch (e: Exception) {
                container.toast.show(e.message ?: "載入失敗")
            } finally {
                _refreshing.value = false
            }
        }
    }

    /**
     * Only status 403 changes state here: it clears the list and raises alertsDenied. An
     * ApiException with any other status, like any other exception, leaves both flows unchanged.
     */
    private suspend fun loadAlerts() {
        try {
            val a = container.api.userAlerts(userId)
            _alerts.value = a
            _alertsDenied.value = false
        } catch (e: ApiException) {
            if (e.status == 403) {
                // 無權限（403）時靜默隱藏他人警報區塊
                _alerts.value = emptyList()
                _alertsDenied.value = true
            }
        } catch (e: Exception) {
            // 其他錯誤略過，保留既有警報
        }
    }

    fun toggleFollow() {
        // Does nothing until a profile has loaded. p is a snapshot taken before the request.
        val p = _profile.value ?: return
        viewModelScope.launch {
            try {
                if (p.isFollowing) container.api.unfollow(userId) else container.api.follow(userId)
                // Both fields come from snapshot p. For example, following with 10 followers
                // becomes not following with 9. A reload that finishes during the request is
                // overwritten.
                _profile.value = p.copy(
                    isFollowing = !p.isFollowing,
                    followersCount = p.followersCount + if (p.isFollowing) -1 else 1,
                )
            } catch (e: Exception) {
                container.toast.show(e.message ?: "操作失敗")
            }
        }
    }

    fun stopCopy() {
        viewModelScope.launch {
            try {
                container.api.setCopy(userId, on = false, push = false, inApp = false)
                // If no profile has loaded, the value stays null.
                _profile.value = _profile.value?.copy(isCopying = false)
                container.toast.show("已關閉跟單")
            } catch (e: Exception) {
                container.toast.show(e.message ?: "操作失敗")
            }
        }
    }

    /** 由前端先選定通知範圍，再開啟抄單 */
    fun startCopy(push: Boolean, inApp: Boolean, onDone: () -> Unit) {
        // onDone runs only after the API call succeeds; on failure only the toast appears.
        viewModelScope.launch {
            try {
                container.api.setCopy(userId, on = true, push = push, inApp = inApp)
                _profile.value = _profile.value?.copy(isCopying = true)
                container.toast.show("已開啟跟單")
                onDone()
            } catch (e: Exception) {
                container.toast.show(e.message ?: "操作失敗")
            }
        }
    }
}
