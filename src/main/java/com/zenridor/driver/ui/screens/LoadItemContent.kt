/*
 * Builds the LoadCard for one index of a lazy list, deriving its expanded and updating flags by
 * comparing the load's id with the shared expanded state and the updating id.
 */
package com.zenridor.driver.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenridor.driver.api.models.Load

internal class LoadItemContent(
    private val items: List<Load>,
    private val updatingLoadId: Int?,
    private val onUpdateStatus: (Int, String) -> Unit,
    private val onOpenPod: (Load) -> Unit,
    private val expandedLoadId: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val load = items[index]
        LoadCard(
            load = load,
            expanded = expandedLoadId.value == load.id,
            updating = updatingLoadId == load.id,
            onToggleExpand = { expandedLoadId.value = if (expandedLoadId.value == load.id) null else load.id },
            onUpdateStatus = { status -> onUpdateStatus(load.id, status) },
            onOpenPod = { onOpenPod(load) },
        )
    }
}
