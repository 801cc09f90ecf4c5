/*
 * Holds the search screen's fixed pieces of UI as composable lambdas built once, so callers pass
 * the same instance on every recomposition instead of allocating new lambdas. Each lambda checks
 * the incoming change flags with shouldExecute and then either draws its fixed content or calls
 * skipToGroupEnd to keep what it drew last time. The three-argument lambdas take a Column, Row or
 * lazy list item scope that they never use, which is why their flag masks differ from the
 * two-argument ones.
 */
package com.oblera.mobile.ui.screens.search

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Cached composable lambdas shared by the search screen.
@OptIn(InternalComposeApi::class)
@Suppress("UNCHECKED_CAST")
// Named after its file: the Compose compiler itself emits ComposableSingletons$SearchScreenKt for SearchScreen.kt.
internal object ComposableSingletonsSearchScreenKt {
    /**
     * Built once, when the object is first accessed. tracked = false because the body reads no
     * captured values, and the key marks this lambda's group for the composer. The cast exposes
     * the returned lambda object as a plain function type, which the unchecked-cast suppression on
     * the object covers.
     */
    internal val searchTitle: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -299629051,
        tracked = false,
        block = @Composable { composer: Composer, changed: Int ->
            if (!composer.shouldExecute(
                    (changed and 3) != 2,
                    changed and 1
                )
            ) {
                // (changed and 3) != 2 tells shouldExecute that the inputs may differ, and changed
                // and 1 carries the force bit. A false result means the composer allows skipping,
                // so the group ends without drawing and the earlier output stays.
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            // Bold title text. Every lambda below uses this same guard, though some of them invert
            // the if.
            Text(
                text = "\u641c\u5c0b",
                fontWeight = FontWeight.Bold
            )
        }
    ) as (Composer, Int) -> Unit

    internal val backIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 237046308,
        tracked = false,
        block = @Composable { composer: Composer, changed: Int ->
            if (!composer.shouldExecute(
                    (changed and 3) != 2,
                    changed and 1
                )
            ) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            // ArrowBack comes from the AutoMirrored set, so it flips direction in right-to-left
            // layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "\u8fd4\u56de"
            )
        }
    ) as (Composer, Int) -> Unit

    internal val searchPlaceholder: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 1027516552,
        tracked = false,
        block = @Composable { composer: Composer, changed: Int ->
            if (!composer.shouldExecute(
                    (changed and 3) != 2,
                    changed and 1
                )
            ) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            Text("\u641c\u5c0b\u80a1\u7968\u6216\u4f7f\u7528\u8005")
        }
    ) as (Composer, Int) -> Unit

    internal val searchLeadingIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 951677991,
        tracked = false,
        block = @Composable { composer: Composer, changed: Int ->
            if (!composer.shouldExecute(
                    (changed and 3) != 2,
                    changed and 1
                )
            ) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            // contentDescription is null, so accessibility services treat the icon as decoration.
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null
            )
        }
    ) as (Composer, Int) -> Unit

    /**
     * The three-argument lambdas make the same test with mask 17 and value 16 instead of 3 and 2,
     * because their flag layout also covers the scope receiver.
     */
    internal val emptyColumnContent: (ColumnScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 994956659,
        tracked = false,
        block = @Composable { _: ColumnScope, composer: Composer, changed: Int ->
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) return@composableLambdaInstance
            // Neither branch draws anything. When shouldExecute returns true the block returns at
            // once, and only the skip case calls skipToGroupEnd, so this lambda acts as empty
            // content for a ColumnScope slot.
            composer.skipToGroupEnd()
        }
    ) as (ColumnScope, Composer, Int) -> Unit

    internal val addedButtonText: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1270604099,
        tracked = false,
        block = @Composable { _: RowScope, composer: Composer, changed: Int ->
            if (!composer.shouldExecute(
                    (changed and 17) != 16,
                    changed and 1
                )
            ) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            Text("\u5df2\u52a0\u5165")
        }
    ) as (RowScope, Composer, Int) -> Unit

    internal val addButtonText: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 2109673108,
        tracked = false,
        block = @Composable { _: RowScope, composer: Composer, changed: Int ->
            if (!composer.shouldExecute(
                    (changed and 17) != 16,
                    changed and 1
                )
            ) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            Text("\u52a0\u5165")
        }
    ) as (RowScope, Composer, Int) -> Unit

    internal val noStockMatchItem: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 161733632,
        tracked = false,
        block = @Composable { _: LazyItemScope, composer: Composer, changed: Int ->
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                // Here the draw path sits inside the if and returns early, so the skipToGroupEnd
                // below runs only when shouldExecute returns false. The result is the same as the
                // negated guard used above.
                Text(
                    text = "\u627e\u4e0d\u5230\u7b26\u5408\u7684\u6a19\u7684\uff0c\u8a66\u8a66\u4ee3\u865f\uff08\u4f8b\u5982 2330\uff09\u6216\u5b8c\u6574\u4e2d\u6587\u540d\u7a31",
                    modifier = Modifier.padding(
                        horizontal = 8.dp,
                        vertical = 6.dp
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                return@composableLambdaInstance
            }
            composer.skipToGroupEnd()
        }
    ) as (LazyItemScope, Composer, Int) -> Unit

    internal val bottomSpacer: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 891952627,
        tracked = false,
        block = @Composable { _: LazyItemScope, composer: Composer, changed: Int ->
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                // A fixed 10 dp gap, emitted as its own lazy list item.
                Spacer(Modifier.height(10.dp))
                return@composableLambdaInstance
            }
            composer.skipToGroupEnd()
        }
    ) as (LazyItemScope, Composer, Int) -> Unit

    internal val noUserMatchItem: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -729746697,
        tracked = false,
        block = @Composable { _: LazyItemScope, composer: Composer, changed: Int ->
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                // Uses the same padding, color and style as noStockMatchItem, so both empty-result
                // messages look alike.
                Text(
                    text = "\u627e\u4e0d\u5230\u9019\u4f4d\u4f7f\u7528\u8005",
                    modifier = Modifier.padding(
                        horizontal = 8.dp,
                        vertical = 6.dp
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                return@composableLambdaInstance
            }
            composer.skipToGroupEnd()
        }
    ) as (LazyItemScope, Composer, Int) -> Unit
}
