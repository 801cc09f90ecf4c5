/*
 * String values for the sort keys, for code that stores or compares the sort choice as text.
 */
package com.oblera.mobile.data.store

/** 排序鍵。 */
object SortKey {
  const val CHG = "chg"
  const val VOL = "vol"
  const val DIST = "dist"
  const val CUSTOM = "custom"
}
