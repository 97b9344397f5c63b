/*
 * Lists the driver's loads, with at most one expanded card, and can jump to a load named by
 * focusLoadId. The expanded id and the scroll state are held here and handed to each item through
 * LoadItemContent. The caller owns loads, the updating id and the focus, and clears the focus when
 * onFocusConsumed runs.
 */
package com.zenridor.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zenridor.driver.R
import com.zenridor.driver.api.models.Load
import com.zenridor.driver.ui.theme.accentColor
import com.zenridor.driver.ui.theme.bgColor

@Composable
fun MyLoadsScreen(
    loads: List<Load>,
    isLoading: Boolean,
    updatingLoadId: Int?,
    onUpdateStatus: (Int, String) -> Unit,
    onPodRequest: (Load) -> Unit,
    focusLoadId: Int?,
    onFocusConsumed: () -> Unit
) {
    // At most one card is expanded; LoadItemContent reads and toggles it.
    val expandedLoadId = remember { mutableStateOf<Int?>(null) }
    // Passed to the LazyColumn below so that the focus effect can scroll the same list.
    val listState = rememberLazyListState()

    // A focused load (from an alert or a push) is expanded and scrolled to once it is in the list;
    // until then the focus stays pending, e.g. while the refresh that brings it runs.
    LaunchedEffect(focusLoadId, loads) {
        // Example: focusLoadId 42 found at index 3 expands load 42, scrolls to item 3 and then
        // reports the focus consumed. A null focus, or an id not yet in loads, gives -1 and
        // nothing happens.
        val index = loads.indexOfFirst { it.id == focusLoadId }
        if (focusLoadId != null && index >= 0) {
            expandedLoadId.value = focusLoadId
            listState.animateScrollToItem(index)
            // Called only after the scroll finishes, since animateScrollToItem suspends until
            // then. If loads change mid-scroll, the effect restarts and the focus is still
            // pending.
            onFocusConsumed()
        }
    }

    // As on the dashboard, loading wins over the empty state, but only while there is nothing to show.
    if (isLoading && loads.isEmpty()) {
        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = accentColor)
        }
    } else if (loads.isEmpty()) {
        EmptyState(stringResource(R.string.label_no_loads))
    } else {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().background(bgColor),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(
                count = loads.size,
                key = LoadKeyLambda({ it.id }, loads),
                contentType = LoadContentTypeLambda(LoadItemsNullContentType, loads),
                itemContent = { index ->
                    LoadItemContent(loads, updatingLoadId, onUpdateStatus, onPodRequest, expandedLoadId)(this, index)
                }
            )
        }
    }
}
