/*
 * Renders one row of the notifications lazy list for a given index. It folds into the change flags
 * whether the item scope and the index changed, and skips the row when neither did. Otherwise it
 * looks up the notification and reuses the remembered click handler unless the scope,
 * notification, container or navigator changed. It then draws the row with that handler.
 */
package com.oblera.mobile.ui.screens.notifications

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.navigation.NavHostController

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.Notification

import kotlinx.coroutines.CoroutineScope

@OptIn(InternalComposeApi::class)
class NotificationsTabItemContentLambda(
    private val items: List<Notification>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val nav: NavHostController,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // Only asks the composer about the scope when the caller's flags leave that bit pair
        // unset.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(lazyItemScope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip the row when neither the item scope nor the index changed
        if (!composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        // Throws when index lies outside items.
        val n = items[index]
        composer.startReplaceGroup(1516417938)
        val invalid = composer.changedInstance(scope) or composer.changed(n) or
            composer.changedInstance(container) or composer.changedInstance(nav)
        var onClick = composer.rememberedValue()
        // The handler is rebuilt on first composition or when any captured value changed, so it
        // holds the current notification and dependencies.
        if (invalid || onClick === Composer.Empty) {
            onClick = NotificationAction(scope, n, nav, container)
            composer.updateRememberedValue(onClick)
        }
        @Suppress("UNCHECKED_CAST")
        NotificationsScreenKt.NotificationRow(n, onClick as () -> Unit, composer, 0)
        composer.endReplaceGroup()
    }
}
