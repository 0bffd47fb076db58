package com.cydevia.screenshare.adb

/**
 * Loads the native adb libraries, once per process, in dependency order.
 */
object Native {
    private var loaded = false

    @Synchronized
    fun init() {
        if (loaded) return
        System.loadLibrary("c++_shared")
        System.loadLibrary("adb-sixo")
        System.loadLibrary("cydevia")
        loaded = true
    }
}
