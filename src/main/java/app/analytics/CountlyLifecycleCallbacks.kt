/*
 * Forwards activity start and stop to the Countly instance only after it has been initialized,
 * catching any IllegalStateException from Countly and logging it as a warning only when Countly
 * logging is enabled.
 */
package app.analytics

import android.app.Activity
import android.util.Log
import ly.count.android.sdk.Countly

class CountlyLifecycleCallbacks(
    private val countly: Countly
) : LifecycleTracker() {
    override fun onActivityStarted(activity: Activity) = runIfInitialized {
        countly.onStart(activity)
    }

    override fun onActivityStopped(activity: Activity) = runIfInitialized {
        countly.onStop()
    }

    private fun runIfInitialized(function: Countly.() -> Unit) {
        if (!countly.isInitialized) return
        try {
            countly.function()
        } catch (e: IllegalStateException) {
            if (countly.isLoggingEnabled()) {
                Log.w("CountlyCallbacks", e.localizedMessage, e)
            }
        }
    }
}
