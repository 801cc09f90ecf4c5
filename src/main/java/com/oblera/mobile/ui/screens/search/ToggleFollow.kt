/*
 * Follows or unfollows the user through the API according to isFollowed, and mirrors the change in
 * the followed set; any failure shows one generic toast.
 */
package com.oblera.mobile.ui.screens.search

import androidx.compose.runtime.MutableState
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.User

internal suspend fun toggleFollow(
    isFollowed: Boolean,
    container: AppContainer,
    followed: MutableState<Set<String>>,
    user: User,
) {
    try {
        // The set changes only after the API call succeeds, so a failed call leaves it as it was.
        if (isFollowed) {
            container.api.unfollow(user.id)
            followed.value = followed.value - user.id
        } else {
            container.api.follow(user.id)
            followed.value = followed.value + user.id
            container.toast.show("已追蹤 ${user.name}")
        }
    } catch (e: Exception) {
        container.toast.show("操作失敗，請稍後再試")
    }
}
