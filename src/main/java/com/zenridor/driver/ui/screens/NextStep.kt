/*
 * Pairs a target status with the label shown for it and a confirm string.
 */
package com.zenridor.driver.ui.screens

internal data class NextStep(val status: String, val label: String, val confirm: String)
