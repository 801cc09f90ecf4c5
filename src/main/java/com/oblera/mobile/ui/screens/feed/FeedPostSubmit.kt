/*
 * Creates a post, refreshes the feed and dismisses on success, otherwise toasts the error; the
 * sending flag is reset either way.
 */
package com.oblera.mobile.ui.screens.feed

import androidx.compose.runtime.MutableState

import com.oblera.mobile.data.AppContainer

suspend fun submitPost(container: AppContainer, content: String, sym: String?, alertId: String?, onDismiss: () -> Unit, sending: MutableState<Boolean>) {
    try {
        container.api.createPost(content, sym, alertId)
        container.feed.refresh()
        container.toast.show("貼文已發布")
        onDismiss()
    } catch (e: Exception) {
        // Uses a fixed text when the exception carries no message.
        container.toast.show(e.message ?: "發布失敗")
    } finally {
        sending.value = false
    }
}
