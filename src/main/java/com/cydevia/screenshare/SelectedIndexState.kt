package com.cydevia.screenshare

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 initial state of the selected tab index
*/
object SelectedIndexState : () -> MutableState<Int> {
	/**
	 * Each call returns a new state starting at tab 0, which is the Mirror ordinal if Mirror is
	 * declared first.
	 */
	override fun invoke(): MutableState<Int> {
		return mutableStateOf(0)
	}
}
