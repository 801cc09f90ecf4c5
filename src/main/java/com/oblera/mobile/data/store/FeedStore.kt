package com.oblera.mobile.data.store

import com.oblera.mobile.data.api.ApiClient
import com.oblera.mobile.data.model.FeedEvent
import com.oblera.mobile.data.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Feed state: the first page on refresh, then further pages by cursor.
 * Also tracks the accounts the viewer follows, and applies like toggles optimistically.
 */
class FeedStore(private val api: ApiClient) {

    private val _items = MutableStateFlow<List<FeedEvent>>(emptyList())
    val items: StateFlow<List<FeedEvent>> = _items

    /** The people the signed-in user follows. */
    private val _following = MutableStateFlow<List<User>>(emptyList())
    val following: StateFlow<List<User>> = _following

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading
    private val _loadedOnce = MutableStateFlow(false)
    val loadedOnce: StateFlow<Boolean> = _loadedOnce

    private var nextCursor: String? = null
    // Counts refreshes, so a page requested before one is dropped instead of appended after it.
    private var generation = 0

    /** Load the first page, replacing whatever was there. */
    suspend fun refresh() {
        _loading.value = true
        generation++
        try {
            api.feed().let {
                _items.value = it.items
                nextCursor = it.nextCursor
            }
        } catch (e: Exception) {
            // Keep the existing items.
        } finally {
            _loading.value = false
            // This is set even when the request failed, so it means an attempt finished, not that
            // data exists.
            _loadedOnce.value = true
        }
    }

    /** Append the next page, if the server has one. No-op when already at the end. */
    suspend fun loadMore() {
        // A null cursor means refresh hasn't succeeded yet or the last page was reached, so no
        // request is sent.
        val cursor = nextCursor ?: return
        // This shares the loading flag with refresh, so a second loadMore is dropped while either
        // one is running.
        if (_loading.value) return
        _loading.value = true
        val gen = generation
        try {
            api.feed(cursor).let {
                // A refresh started meanwhile has replaced the list this page would follow.
                if (gen != generation) return@let
                // New pages are appended without removing duplicates.
                _items.value = _items.value + it.items
                nextCursor = it.nextCursor
            }
        } catch (e: Exception) {
            // Best-effort: a failed page just isn't shown.
        } finally {
            _loading.value = false
        }
    }

    suspend fun refreshFollowing() {
        try {
            _following.value = api.following()
        } catch (e: Exception) {
            // Keep the previous list on failure.
        }
    }

    /** Toggle a like on an event, optimistically. */
    suspend fun toggleLike(id: String) {
        // An id not in the feed is ignored and sends no request.
        val event = _items.value.firstOrNull { it.id == id } ?: return
        val willLike = !event.liked
        // The UI updates before the request; for example, unliked with 5 likes becomes liked with
        // 6.
        updateEvent(id, liked = willLike, likeCount = event.likeCount + if (willLike) 1 else -1)
        // On failure, the liked state and count read at the start are restored.
        try {
            if (willLike) api.likeEvent(id) else api.unlikeEvent(id)
        } catch (e: Exception) {
            // On failure just revert.
            updateEvent(id, liked = event.liked, likeCount = event.likeCount)
        }
    }

    private fun updateEvent(eventId: String, liked: Boolean, likeCount: Int) {
        _items.value = _items.value.map {
            if (it.id == eventId) it.copy(liked = liked, likeCount = likeCount) else it
        }
    }

    /** A comment was posted on an event — bump its count so the feed reflects it instantly. */
    fun bumpCommentCount(id: String) {
        _items.value = _items.value.map {
            if (it.id == id) it.copy(commentCount = it.commentCount + 1) else it
        }
    }
}
