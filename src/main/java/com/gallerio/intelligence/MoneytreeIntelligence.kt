/*
 * Wires an analytics module into the link SDK. Constructing it resets an initialized flag in
 * private shared preferences and builds a Countly-backed tracker and an IntelligenceController
 * that share those preferences. It then starts the client app info fetch and, for an Application
 * context, registers lifecycle callbacks. recordEvent then sends each event either to the
 * controller's pending queue or straight to the tracker, and getInstance finds the configured
 * instance through MoneytreeLink.
 */
package com.gallerio.intelligence

import android.app.Application
import android.content.Context
import android.support.annotation.Keep
import app.analytics.CountlyTracker
import app.analytics.Event
import app.analytics.IntelligenceController
import app.analytics.NetworkMonitor
import com.gallerio.MoneytreeLink
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.listener.LifecycleListenerPlugin
import com.gallerio.module.MoneytreeLinkModule
import ly.count.android.sdk.Countly

@Keep
class MoneytreeIntelligence(context: Context, config: MoneytreeLinkConfiguration) :
    MoneytreeLinkModule {

    internal val controller: IntelligenceController = run {
        val sharedPreferences =
            context.getSharedPreferences("MTIsshoTsucho", Context.MODE_PRIVATE)
                .apply { edit().putBoolean("Intelligence::initialized", false).apply() }
        val tracker = CountlyTracker(false, sharedPreferences, Countly.sharedInstance())
        IntelligenceController(context, config, tracker, sharedPreferences).apply {
            fetchClientAppInfo()
            val networkMonitor = NetworkMonitor(this, tracker)
            // With a non-Application context neither callback is registered, and the monitor is
            // left unused.
            if (context is Application) {
                context.registerActivityLifecycleCallbacks(tracker.lifecycleCallbacks)
                context.registerActivityLifecycleCallbacks(networkMonitor)
            }
        }
    }

    @JvmOverloads
    fun recordEvent(key: String, segmentation: Map<String, String>? = null) {
        val event = Event(key, segmentation)
        // Events recorded before the tracker is ready are queued on the controller.
        if (!controller.tracker.isReady()) controller.pendingEvents.add(event)
        else controller.tracker.recordEvent(event)
    }

    override fun getPlugin(): LifecycleListenerPlugin {
        return controller
    }

    companion object {

        /**
         * Throws IllegalStateException when MoneytreeLink returns no module for this class.
         */
        @JvmStatic
        fun getInstance(): MoneytreeIntelligence =
            MoneytreeLink
                .getInstance()
                .getModule(MoneytreeIntelligence::class.java) as MoneytreeIntelligence?
                ?: throw IllegalStateException("MoneytreeIntelligence was module was not setup in MoneytreeLinkConfiguration")
    }
}
