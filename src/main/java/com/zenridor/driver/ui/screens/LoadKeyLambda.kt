package com.zenridor.driver.ui.screens

import com.zenridor.driver.api.models.Load

/**
 * Maps a list index to the key of the load at that position.
 */
internal class LoadKeyLambda(
    private val key: (Load) -> Any,
    private val items: List<Load>,
) : (Int) -> Any {
    /**
     * An index outside items throws; keys should be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
