// Stand-in for Firebase Analytics, which no registry here serves: one instance per app that records
// whether collection is enabled, and sends nothing.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    /**
     * Starts false, while real Firebase Analytics collects by default unless turned off.
     */
    var collectionEnabled = false
        private set

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    companion object {
        private val instances = HashMap<Context, FirebaseAnalytics>()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = synchronized(instances) {
            instances.getOrPut(context.applicationContext) { FirebaseAnalytics() }
        }
    }
}
