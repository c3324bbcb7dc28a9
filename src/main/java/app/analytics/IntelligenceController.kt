/*
 * Decides whether event tracking runs and feeds the tracker. fetchClientAppInfo asks the app-info
 * endpoint for the tracking config and draws or reuses a stored sampling percent. It then either
 * starts the tracker and drains pendingEvents into it or clears the queue, and both outcomes set a
 * persisted initialized flag. supply looks up the profile and passes its ID to the tracker as the
 * user ID, but only once the tracker is ready, and detectLogout releases the tracker and drops
 * queued events.
 */
package app.analytics

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.gallerio.LinkEnvironment
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.MoneytreeLinkException
import com.gallerio.intelligence.model.ClientAppInfoResponse
import com.gallerio.intelligence.model.LinkProfileResponse
import com.gallerio.listener.LifecycleListenerPlugin
import java.util.LinkedList
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IntelligenceController
@JvmOverloads
constructor(
    private val context: Context,
    private val configuration: MoneytreeLinkConfiguration,
    internal val tracker: IntelligenceClient,
    private val preferences: SharedPreferences,
    private val apiFactory: IntelligenceApiProvider = DefaultApiFactory(),
    private val lottery: PercentSource = RandomPercentSource()
) : LifecycleListenerPlugin {
    // Drained from its head into the tracker after a successful start, and cleared when the user
    // falls outside the sample or on logout.
    internal val pendingEvents = LinkedList<Event>()

    /**
     * Gets intelligence settings from [ClientAppInfoResponse]
     *
     * After getting settings, initializes the tracker with [IntelligenceClient.start]
     */
    fun fetchClientAppInfo() {
        // Skips the network call when the tracker already reports ready.
        if (tracker.isReady()) return

        // PROD yields the host prefix jp-api and DEV yields jp-api-staging.
        val resourceServer = "jp-api${when (configuration.linkEnvironment) {
            LinkEnvironment.PROD -> ""
            LinkEnvironment.DEV -> "-staging"
        }}"

        val api = apiFactory.getIntelligenceApi("https://$resourceServer.service.example")
        val clientId = configuration.clientId
        api.clientAppInfoAsync(clientId)
            .enqueue(object : Callback<ClientAppInfoResponse> {
                override fun onResponse(
                    call: Call<ClientAppInfoResponse>, response: Response<ClientAppInfoResponse>
                ) {
                    // Checked again because the tracker may have become ready while this request
                    // was in flight, for example from a second fetch started by another network
                    // change.
                    if (tracker.isReady()) return
                    val moneytreeIntelligence =
                        response.body()?.partnerConfigs?.moneytreeIntelligence
                    if (moneytreeIntelligence != null) {
                        // The value is drawn once, saved and reused on later launches, and the user
                        // is in the sample only when it is below samplePercentage. For example, 30
                        // against 50 starts the tracker, but 50 against 50 does not.
                        val percent = if (preferences.contains(INTELLIGENCE_LOTTERY_VALUE_KEY))
                            preferences.getInt(INTELLIGENCE_LOTTERY_VALUE_KEY, 0)
                        else lottery.nextPercent()
                        // Written back even when it was read from preferences, which leaves an
                        // existing value unchanged.
                        preferences.edit()
                            .putInt(INTELLIGENCE_LOTTERY_VALUE_KEY, percent)
                            .apply()
                        if (percent < moneytreeIntelligence.samplePercentage) {
                            try {
                                // If start throws, the exception is logged, the queued events stay
                                // and the initialized flag stays unset, so a later fetch can try
                                // again.
                                tracker.start(
                                    context, moneytreeIntelligence.url, moneytreeIntelligence.appKey
                                )
                                while (!pendingEvents.isEmpty()) {
                                    tracker.recordEvent(pendingEvents.pop())
                                }
                                // Set only after every queued event has been passed to the
                                // tracker.
                                preferences.edit().putBoolean(INTELLIGENCE_INITIALIZED_KEY, true)
                                    .apply()
                            } catch (e: Exception) {
                                Log.w(
                                    "EventTrackingController", MoneytreeLinkException(
                                        MoneytreeLinkException.Error.FAILED_TO_GET_VALID_RESPONSE
                                    ).initCause(e)
                                )
                            }
                        } else {
                            // Persisting the flag here records the sample decision as well, so
                            // with a tracker that reads this key, later fetches return early
                            // instead of asking again.
                            preferences.edit().putBoolean(INTELLIGENCE_INITIALIZED_KEY, true)
                                .apply()
                            Log.w("EventTrackingController", "Intelligence is disabled because the user is not in the sampling group.")
                            pendingEvents.clear()
                        }
                    } else {
                        // A response without the config, including an error response whose body is
                        // null, leaves the tracker unstarted and nothing persisted, so a later
                        // fetch retries.
                        Log.w(
                            "EventTrackingController", MoneytreeLinkException(
                                MoneytreeLinkException.Error.OPERATION_IS_NOT_ALLOWED
                            )
                        )
                    }
                }

                // Transport failures are only logged; nothing is persisted, so the next call tries
                // again.
                override fun onFailure(call: Call<ClientAppInfoResponse>, t: Throwable) {
                    Log.w("EventTrackingController", t.localizedMessage, t)
                }
            })
    }

    /**
     * Supplies the profile ID to the tracker
     *
     * Gets the profile ID from the resource server and
     * passes it to the tracker with [IntelligenceClient.setUserId].
     *
     * @param token an access token
     */
    override fun supply(token: String, resourceServer: String) {
        // Without a ready tracker the profile is not fetched, so a token supplied before start
        // sets no user ID.
        if (!tracker.isReady()) return

        val api = apiFactory.getPrivateIntelligenceApi("https://$resourceServer.service.example", token)
        api.profile()
            .enqueue(object : Callback<LinkProfileResponse> {
                override fun onResponse(
                    call: Call<LinkProfileResponse>,
                    response: Response<LinkProfileResponse>
                ) {
                    val linkProfile = response.body()
                    // A missing body or ID ends the callback without changing the tracker's
                    // current ID.
                    val moneytreeId = linkProfile?.moneytreeId ?: return
                    tracker.setUserId(moneytreeId)
                }

                override fun onFailure(call: Call<LinkProfileResponse>, t: Throwable) {
                    Log.e("EventTrackingController", t.localizedMessage, t)
                }
            })
    }

    override fun detectLogout() {
        // The queue is emptied after release, even when release does nothing because the tracker
        // never started.
        tracker.release()
        pendingEvents.clear()
    }

    companion object {
        /**
         * This string must match the key CountlyTracker.isReady reads, or the persisted decision
         * will not stop repeated fetches.
         */
        private const val INTELLIGENCE_INITIALIZED_KEY = "Intelligence::initialized"
        private const val INTELLIGENCE_LOTTERY_VALUE_KEY = "IntelligenceLotteryValue"
    }
}
