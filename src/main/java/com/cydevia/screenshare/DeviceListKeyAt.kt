/*
 * Maps a list position to the key computed for the item at that position.
 */
package com.cydevia.screenshare

class DeviceListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(position: Int): Any? {
        return key(items[position])
    }

}
