/*
 * Maps a list position to the content type of the item there; a position outside the list throws.
 */
package com.cydevia.screenshare

class DeviceListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(position: Int): Any? {
        return contentType(items[position])
    }

}
