/*
 * Content-type function that gives every item the same null type.
 */
package com.cydevia.screenshare

object DeviceListNoContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
