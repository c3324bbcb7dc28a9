/*
 * Adapts the Countly SDK to the IntelligenceClient interface. The constructor sets SDK logging
 * from the debuggable flag, start initializes Countly with a developer-supplied device ID, and
 * every later call is skipped until Countly reports it is initialized. The device ID starts as a
 * random UUID kept in preferences, becomes the real user ID on setUserId and goes back to that
 * same UUID on release.
 */
package app.analytics

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.UUID
import ly.count.android.sdk.Countly
import ly.count.android.sdk.DeviceId

class CountlyTracker(
    isDebuggable: Boolean,
    private val preferences: SharedPreferences,
    private val countly: Countly = Countly.sharedInstance()
) : LifecycleTracker(), IntelligenceClient {

    val lifecycleCallbacks: Application.ActivityLifecycleCallbacks =
        CountlyLifecycleCallbacks(countly)

    init {
        countly.setLoggingEnabled(isDebuggable)
    }

    /**
     * Ready either when the SDK is up in this process or when the flag that IntelligenceController
     * writes under this same key string is set in the preferences.
     */
    override fun isReady() = countly.isInitialized || preferences.getBoolean("Intelligence::initialized", false)

    override fun start(context: Context, serverURL: String, appKey: String) {
        countly.init(context, serverURL, appKey, getOrCreateTempUserId(), DeviceId.Type.DEVELOPER_SUPPLIED)
    }

    override fun recordEvent(event: Event) = runIfInitialized {
        // Each event is recorded with a count of 1.
        recordEvent(event.key, event.segmentation, 1)
    }

    override fun setUserId(userId: String) = runIfInitialized {
        changeDeviceId(DeviceId.Type.DEVELOPER_SUPPLIED, userId)
    }

    override fun release() = runIfInitialized {
        changeDeviceId(DeviceId.Type.DEVELOPER_SUPPLIED, getOrCreateTempUserId())
    }

    /**
     * The UUID is created on first use and persisted, so start and release reuse the same
     * anonymous ID across calls and launches.
     */
    private fun getOrCreateTempUserId(): String {
        var userId = preferences.getString(TEMP_USER_ID_KEY, null)
        if (userId == null) {
            userId = UUID.randomUUID().toString()
            preferences.edit()
                .putString(TEMP_USER_ID_KEY, userId)
                .apply()
        }
        return userId
    }

    private fun runIfInitialized(function: Countly.() -> Unit) {
        if (!countly.isInitialized) return
        try {
            countly.function()
        } catch (e: IllegalStateException) {
            if (countly.isLoggingEnabled()) {
                Log.w("CountlyLibrary", e.localizedMessage, e)
            }
        }
    }

    companion object {
        private const val TEMP_USER_ID_KEY = "temp_user_id"
    }
}
