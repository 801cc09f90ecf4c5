/*
 * Holds notification-channel and privacy settings as observable state flows, which refresh() fills
 * and the two update methods change. refresh() fetches channels first and then privacy. Both
 * update methods publish the change locally before sending it. If the send fails, they call
 * refresh() to reload server state and then rethrow. In every update method, a null argument means
 * the current value is kept.
 */
package com.oblera.mobile.data.store

import com.oblera.mobile.data.api.ApiClient
import com.oblera.mobile.data.model.NotificationChannelBinding
import com.oblera.mobile.data.model.PrivacySettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * 通知渠道与隐私设置的状态存储。
 * 只从接口加载与更新，加载失败时不使用预置或硬编码的默认值。
 */
class PreferencesStore(private val api: ApiClient) {

    /**
     * Stays null until the first successful load, so collectors can tell "not loaded" apart from
     * real settings.
     */
    private val _channels = MutableStateFlow<NotificationChannelBinding?>(null)
    val channels: StateFlow<NotificationChannelBinding?> = _channels

    private val _privacy = MutableStateFlow<PrivacySettings?>(null)
    val privacy: StateFlow<PrivacySettings?> = _privacy

    /**
     * Only refresh() sets this, so it is true during refresh() calls, including the reloads made
     * on update failure.
     */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    suspend fun refresh() {
        _loading.value = true
        try {
            // If this call throws, the privacy fetch is skipped, and both flows keep their
            // previous values.
            _channels.value = api.channels()
            _privacy.value = api.privacy()
        } catch (_: Exception) {
            // 加载失败时静默保留当前值，不伪造默认设置。
        } finally {
            // This reset sits in finally, so loading goes back to false after a success or a
            // swallowed error alike.
            _loading.value = false
        }
    }

    // 仅覆盖非 null 的字段；pushToken 非 null 时随请求一并发送。
    suspend fun updateChannels(
        pushEnabled: Boolean? = null,
        inAppEnabled: Boolean? = null,
        dndEnabled: Boolean? = null,
        dndStart: String? = null,
        dndEnd: String? = null,
        myAlertPush: Boolean? = null,
        myAlertInApp: Boolean? = null,
        copyAlertPush: Boolean? = null,
        copyAlertInApp: Boolean? = null,
        copyNewPush: Boolean? = null,
        copyNewInApp: Boolean? = null,
        socialPush: Boolean? = null,
        socialInApp: Boolean? = null,
        pushToken: String? = null,
    ) {
        // Unlike updatePrivacy, a missing cache triggers a fetch here. If that fetch throws, the
        // exception propagates before any state changes.
        val current = _channels.value ?: api.channels().also { _channels.value = it }
        // For example, updateChannels(dndEnabled = true) changes only dndEnabled and copies every
        // other field from current. Because null means "keep", dndStart and dndEnd cannot be
        // cleared through this call.
        val updated = current.copy(
            pushEnabled = pushEnabled ?: current.pushEnabled,
            inAppEnabled = inAppEnabled ?: current.inAppEnabled,
            dndEnabled = dndEnabled ?: current.dndEnabled,
            dndStart = dndStart ?: current.dndStart,
            dndEnd = dndEnd ?: current.dndEnd,
            myAlertPush = myAlertPush ?: current.myAlertPush,
            myAlertInApp = myAlertInApp ?: current.myAlertInApp,
            copyAlertPush = copyAlertPush ?: current.copyAlertPush,
            copyAlertInApp = copyAlertInApp ?: current.copyAlertInApp,
            copyNewPush = copyNewPush ?: current.copyNewPush,
            copyNewInApp = copyNewInApp ?: current.copyNewInApp,
            socialPush = socialPush ?: current.socialPush,
            socialInApp = socialInApp ?: current.socialInApp,
        )
        // The new value is published before the request, so observers see the change at once.
        _channels.value = updated
        try {
            // The settings are encoded to a JsonObject so that an extra key can be merged in. The
            // map plus replaces any push_token entry that is already there.
            var payload = api.json.encodeToJsonElement(NotificationChannelBinding.serializer(), updated).jsonObject
            if (pushToken != null) {
                // Token 仅作为请求字段发送，不写入本地状态。
                payload = JsonObject(payload + ("push_token" to JsonPrimitive(pushToken)))
            }
            api.updateChannels(payload)
        } catch (e: Exception) {
            // 上报失败时从服务端重新加载，以回滚乐观更新。
            refresh()
            throw e
        }
    }

    suspend fun updatePrivacy(
        watchlistVisibility: String? = null,
        alertVisibility: String? = null,
        showTargetValue: Boolean? = null,
        allowCopy: Boolean? = null,
        searchable: Boolean? = null,
        shareActivity: Boolean? = null,
    ) {
        // When privacy has not been loaded yet, the call does nothing and sends no request.
        val current = _privacy.value ?: return
        val updated = current.copy(
            watchlistVisibility = watchlistVisibility ?: current.watchlistVisibility,
            alertVisibility = alertVisibility ?: current.alertVisibility,
            showTargetValue = showTargetValue ?: current.showTargetValue,
            allowCopy = allowCopy ?: current.allowCopy,
            searchable = searchable ?: current.searchable,
            shareActivity = shareActivity ?: current.shareActivity,
        )
        _privacy.value = updated
        try {
            api.updatePrivacy(updated)
        } catch (e: Exception) {
            refresh()
            // Rethrown after the reload, so callers still learn that the update failed.
            throw e
        }
    }
}
