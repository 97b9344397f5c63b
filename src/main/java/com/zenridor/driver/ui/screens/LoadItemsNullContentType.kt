package com.zenridor.driver.ui.screens

/**
 * Default content type for the load list: every item gets `null`.
 */
internal object LoadItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Every item shares the null type, so any item's composition may be reused.
     */
    override fun invoke(item: Any?): Nothing? = null
}
