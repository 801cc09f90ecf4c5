/*
 * Five string constants, one for each alert condition type, written in snake case.
 */
package com.oblera.mobile.data.model

/** 警報條件類型。 */
object AlertCondition {
    const val PRICE_GTE = "price_gte"
    const val PRICE_LTE = "price_lte"
    const val CHANGE_PCT = "change_pct"
    const val VOLUME_SPIKE = "volume_spike"
    const val RANGE_BREAK = "range_break"
}
