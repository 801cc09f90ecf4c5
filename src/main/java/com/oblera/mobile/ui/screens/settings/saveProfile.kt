/*
 * Pushes name and bio to the API and stores the returned user as the current one.
 */
package com.oblera.mobile.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.oblera.mobile.data.AppContainer

suspend fun saveProfile(
    container: AppContainer,
    name: String,
    bio: String,
    editProfileOpenState: MutableState<Boolean>
) {
    try {
        val updatedUser = container.api.updateProfile(name, bio)
        container.auth.setUser(updatedUser)
        container.toast.show("已更新個人檔案")
        // Runs last, so any exception above leaves the open state true.
        editProfileOpenState.value = false
    } catch (e: Exception) {
        container.toast.show(e.message ?: "更新失敗")
    }
}
