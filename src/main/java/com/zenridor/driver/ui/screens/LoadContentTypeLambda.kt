package com.zenridor.driver.ui.screens

import com.zenridor.driver.api.models.Load

/**
 * Maps a list index to the content type of the load at that position.
 */
internal class LoadContentTypeLambda(
    private val contentType: (Load) -> Any?,
    private val items: List<Load>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
