package com.telnovel.tesla.app

private class ItemsIndexedContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index out of range still throws at the list access.
     */
    override fun invoke(index: Int): Any? {
        // Items have no content type; the lookup only checks the index.
        items[index]
        return null
    }
}
