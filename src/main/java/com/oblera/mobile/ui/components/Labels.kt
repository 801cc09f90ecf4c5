/*
 * Small shared composables: a stock-code tag, a section heading, a percent-change badge and an
 * empty-list placeholder. Each one draws its colors and type styles from MaterialTheme, except the
 * badge, which takes its tint from the caller.
 */
package com.oblera.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.oblera.mobile.ui.theme.tabular
import com.oblera.mobile.util.fmt
import kotlin.math.abs

/** A stock code in a small tinted box. */
@Composable
fun CodeTag(symbol: String) {
    // The background comes before the padding, so the tint also fills the padded area around the
    // code.
    Text(
        symbol,
        style = MaterialTheme.typography.labelSmall.tabular(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp),
    )
}

/** A list section's heading. */
@Composable
fun SectionLabel(text: String) {
    // The 20 dp horizontal padding sets the heading's left indent.
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
    )
}

/** A change in percent, e.g. "▲ 1.25%", white on [color]. */
@Composable
fun PctBadge(pct: Double, color: Color, arrow: String) {
    // The absolute value carries the size of the change, and the caller's arrow shows its
    // direction. A pct of -1.25 with "▼" reads "▼ " + fmt(1.25) + "%".
    Text(
        "$arrow ${fmt(abs(pct))}%",
        style = MaterialTheme.typography.labelMedium.tabular(),
        fontWeight = FontWeight.SemiBold,
        color = Color.White,
        modifier = Modifier.background(color, RoundedCornerShape(6.dp)).padding(horizontal = 7.dp, vertical = 2.dp),
    )
}

/** The placeholder of an empty list, with an optional action. */
@Composable
fun EmptyState(title: String, subtitle: String? = null, cta: String? = null, onCta: (() -> Unit)? = null) {
    // Items are centered and spaced 8 dp apart. The wide vertical padding keeps the placeholder
    // away from the list edges.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // A null subtitle is left out entirely rather than drawn empty.
        if (subtitle != null) {
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
        // The action button appears only when both its label and its handler are given; either one
        // alone shows nothing.
        if (cta != null && onCta != null) TextButton(onClick = onCta) { Text(cta) }
    }
}
