package com.zenridor.driver

// Location of the update manifest for the app.
const val UPDATE_INFO_URL = "https://downloads.example/downloads/driver-app.json"
