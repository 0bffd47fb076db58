package com.cydevia.screenshare

/**
 * What tapping a phone does: mirror its screen here, or project this screen onto it. The order is
 * the tab order (TabsModeIcon and SelectedIndexState go by ordinal).
 */
enum class CydeviaMode {
    Mirror,
    Project
}
