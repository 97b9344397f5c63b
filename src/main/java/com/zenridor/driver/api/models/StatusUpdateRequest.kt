package com.zenridor.driver.api.models

// ——— Request bodies ———

data class StatusUpdateRequest(val status: String)
