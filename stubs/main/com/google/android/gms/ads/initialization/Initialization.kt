// Stand-in for the Google Mobile Ads SDK's initialization types (see ../AdMob.kt).
package com.google.android.gms.ads.initialization

/**
 * The real InitializationStatus is an interface with per-adapter statuses; this one carries none.
 */
class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
