package com.cydevia.screenshare

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

/**
 icon composable for the mode of a tab
 */
class TabsModeIcon(
	val index:Int
) {
	
	@Composable
	operator fun invoke() {
		// Matches on the enum ordinal, so the tab order must follow the CydeviaMode declaration
		// order. Any other index draws no icon.
		if(index==CydeviaMode.Mirror.ordinal){
			Icon(painterResource(R.drawable.baseline_content_copy_24),null)
		}else if(index==CydeviaMode.Project.ordinal){
			Icon(painterResource(R.drawable.baseline_mobile_screen_share_24),null)
		}
	}
	
}
