package com.calvovik.clippin.ui

// Maps an item index to the key computed for that item.
internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and each returned key must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
