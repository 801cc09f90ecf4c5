package com.oblera.mobile.ui.screens.copying

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * As with ItemKeyAt, an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
