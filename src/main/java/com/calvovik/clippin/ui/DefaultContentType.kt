package com.calvovik.clippin.ui

// Default content type: none for every item.
internal object DefaultContentType : (Any?) -> Void? {
    /**
     * A null type for every item puts all items in one type.
     */
    override fun invoke(p1: Any?): Void? = null
}
