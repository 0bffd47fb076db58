package com.cydevia.screenshare

object DeviceListNoContentType : Function1<Any?, Void?> {
    /**
     * Every item gets a null content type, so all items share one type.
     */
    override fun invoke(p1: Any?): Void? = null
}
