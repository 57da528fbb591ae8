package com.calvovik.clippin.ui

// Default content type: none for every item.
internal object DefaultContentType : (Any?) -> Nothing? {
    /**
     * A null type for every item puts all items in one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
