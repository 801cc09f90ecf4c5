package com.oblera.mobile.ui.screens.copying

/** Default lazy-list lambda that yields no value for any item. */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * The item is ignored; every call returns null, so no item differs.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
