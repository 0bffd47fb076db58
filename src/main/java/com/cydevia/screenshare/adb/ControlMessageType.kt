/*
 * Lists the control message kinds, each with the code that toByteArray writes as a message's first
 * byte; only TYPE_INJECT_TOUCH_EVENT, code 2, is serialized.
 */
package com.cydevia.screenshare.adb

enum class ControlMessageType(val type: Int) {
    TYPE_INJECT_KEYCODE(0),
    TYPE_INJECT_TEXT(1),
    TYPE_INJECT_TOUCH_EVENT(2),
    TYPE_INJECT_SCROLL_EVENT(3),
    TYPE_BACK_OR_SCREEN_ON(4),
    TYPE_EXPAND_NOTIFICATION_PANEL(5),
    TYPE_EXPAND_SETTINGS_PANEL(6),
    TYPE_COLLAPSE_NOTIFICATION_PANEL(7),
    TYPE_GET_CLIPBOARD(8),
    TYPE_SET_CLIPBOARD(9),
    TYPE_SET_SCREEN_POWER_MODE(10),
    TYPE_ROTATE_DEVICE(11),
    TYPE_KILL_SERVER(12)
}
