package com.calvovik.clippin.ui

// Maps an item index to the content type computed for that item.
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Looks up by position, so indices must come from this same items list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
