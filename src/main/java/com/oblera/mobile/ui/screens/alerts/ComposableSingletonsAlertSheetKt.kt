/*
 * Holds fixed composable lambdas for an alert-editing sheet: cancel and save button labels, plus
 * and minus stepper icons, chip labels for the up or down, repeat and expiry choices, a note
 * placeholder and date-picker buttons. Each is stored once in this object, so every caller passes
 * the same lambda instance rather than building a new one where it is used. None takes arguments
 * or reads state, so each one always draws the same content.
 */
package com.oblera.mobile.ui.screens.alerts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAlertSheetKt {

    /**
     * The RowScope receiver lets this be passed directly as a button's content slot.
     */
    internal val sheetCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * Bold weight sets saving apart from the plain cancel label.
     */
    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "儲存", fontWeight = FontWeight.Bold)
    }

    /**
     * The content description gives screen readers a label, since the icon shows no text.
     */
    internal val targetPriceDecreaseIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Remove, contentDescription = "減少")
    }

    internal val targetPriceIncreaseIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Add, contentDescription = "增加")
    }

    internal val pctUpChipLabel: @Composable () -> Unit = {
        Text(text = "漲幅")
    }

    internal val pctDownChipLabel: @Composable () -> Unit = {
        Text(text = "跌幅")
    }

    /**
     * Same icon and description as the target-price pair, held as separate values.
     */
    internal val pctDecreaseIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Remove, contentDescription = "減少")
    }

    internal val pctIncreaseIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Add, contentDescription = "增加")
    }

    internal val repeatOnceChipLabel: @Composable () -> Unit = {
        Text(text = "只通知一次")
    }

    internal val repeatAlwaysChipLabel: @Composable () -> Unit = {
        Text(text = "持續通知")
    }

    internal val noExpiryChipLabel: @Composable () -> Unit = {
        Text(text = "永久有效")
    }

    internal val expiryDateChipLabel: @Composable () -> Unit = {
        Text(text = "指定日期")
    }

    internal val notePlaceholder: @Composable () -> Unit = {
        Text(text = "給自己看的備註")
    }

    internal val datePickerConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "確定")
    }

    internal val datePickerCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * The fixed 14 dp size makes this pair smaller than the default-sized stepper icons above.
     */
    internal val smallStepperDecreaseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Remove,
            contentDescription = "減少",
            modifier = Modifier.size(14.dp),
        )
    }

    internal val smallStepperIncreaseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "增加",
            modifier = Modifier.size(14.dp),
        )
    }
}
