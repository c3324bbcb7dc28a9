/*
 * Runs the MoneytreeIntelligence module under Robolectric against a local HTTPS API server and a
 * local Countly server, then polls shared preferences and the requests each server recorded to
 * check sampling, event queueing, device id switching, sessions and network-driven refetches. Each
 * test calls one of setup, failedFirstFetch or started, which decide what the client app info
 * fetch answers, then drives the module through recordEvent, controller and plugin. Countly's
 * shared instance and the preferences file outlive a test, so tearDown resets Countly and closes
 * both servers.
 */
package com.gallerio.intelligence

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.gallerio.LinkEnvironment
import com.gallerio.MoneytreeLink
import com.gallerio.MoneytreeLinkConfiguration
import ly.count.android.sdk.Countly
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.ApiServer
import stubs.CountlyServer

@RunWith(RobolectricTestRunner::class)
class MoneytreeIntelligenceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The test reads the module's state straight from this file: the Intelligence::initialized
     * flag, the temp_user_id anonymous id and the IntelligenceLotteryValue draw.
     */
    private val preferences = app.getSharedPreferences("MTIsshoTsucho", Context.MODE_PRIVATE)
    /**
     * JUnit makes a new test instance per test, so each test gets fresh servers with empty request
     * lists; tearDown must close them or the next instance cannot bind the API port.
     */
    private val countlyServer = CountlyServer()
    private val api = ApiServer()
    private val countly = Countly.sharedInstance()

    @After
    fun tearDown() {
        // halt resets the shared Countly instance, whose isInitialized and deviceID would
        // otherwise carry over into the next test's checks.
        countly.halt()
        api.close()
        countlyServer.close()
    }

    /**
     * With a null percentage no client is registered, so the API server answers the module's first
     * fetch with 404.
     */
    private fun setup(samplePercentage: Int? = null): MoneytreeIntelligence {
        samplePercentage?.let { api.addClient("client", countlyServer.url, "app-key", it) }
        MoneytreeLink.setup(app, MoneytreeLinkConfiguration(
            "client", LinkEnvironment.DEV, MoneytreeIntelligenceFactory::class.java.name))
        return MoneytreeIntelligence.getInstance()
    }

    /** Waits for the first fetch to be answered, then holds the client for the next one. */
    private fun failedFirstFetch(samplePercentage: Int = 100): MoneytreeIntelligence = setup().also {
        waitFor { api.requests.size == 1 }
        api.addClient("client", countlyServer.url, "app-key", samplePercentage)
    }

    /**
     * An in-sample client, so the first fetch succeeds and the module saves its initialized flag.
     */
    private fun started(): MoneytreeIntelligence = setup(100).also { waitFor { initialized() } }

    private fun initialized() = preferences.getBoolean("Intelligence::initialized", false)

    private fun anonymousId() = preferences.getString("temp_user_id", null)

    /**
     * Each Countly request carries its events as a JSON array string; this flattens them across
     * requests in arrival order.
     */
    private fun events() = countlyServer.requests.mapNotNull { it["events"] }.flatMap { events ->
        JSONArray(events).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    }

    /**
     * Polls every 20 ms for up to 10 s; check throws IllegalStateException on timeout, so a stuck
     * background thread fails the test instead of hanging it.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun startInTheSampleStartsCountlyUnderTheSavedAnonymousId() {
        started()
        // Exactly one request, the client app info fetch: starting asks for no profile.
        assertEquals(listOf("jp-api-staging.service.example/client_apps/client/info"), api.requests)
        assertTrue(countly.isInitialized)
        // The saved draw lies in 0..99, the range a sample percentage is compared against.
        assertTrue(preferences.getInt("IntelligenceLotteryValue", -1) in 0..99)
        assertEquals(anonymousId(), countly.deviceID)
    }

    @Test
    fun startOutOfTheSampleSavesTheFlagAndDropsTheQueue() {
        // A percentage of 0 puts no draw from 0 to 99 inside the sample.
        val intelligence = failedFirstFetch(samplePercentage = 0)
        intelligence.recordEvent("dropped")
        intelligence.controller.fetchClientAppInfo()
        // The queue is dropped on OkHttp's thread, just after the flag is saved.
        waitFor { initialized() && intelligence.controller.pendingEvents.isEmpty() }
        assertFalse(countly.isInitialized)
    }

    @Test
    fun aRelaunchReusesTheSavedDraw() {
        // commit writes synchronously, so the module reads this draw at setup; with a sample of
        // 99, a kept draw of 99 falls outside, and the draw must not be replaced.
        preferences.edit().putInt("IntelligenceLotteryValue", 99).commit()
        setup(99)
        waitFor { initialized() }
        assertFalse(countly.isInitialized)
        assertEquals(99, preferences.getInt("IntelligenceLotteryValue", -1))
    }

    @Test
    fun eventsQueuedBeforeTheStartReachCountlyInOrder() {
        val intelligence = failedFirstFetch()
        intelligence.recordEvent("first", mapOf("screen" to "home"))
        intelligence.recordEvent("second")
        intelligence.controller.fetchClientAppInfo()
        waitFor { initialized() }
        // Starting and stopping an activity gives Countly a session in which it sends the queued
        // events.
        Robolectric.buildActivity(Activity::class.java).setup().stop()
        waitFor { events().size == 2 }
        assertEquals(listOf("first", "second"), events().map { it.getString("key") })
        assertEquals("home", events()[0].getJSONObject("segmentation").getString("screen"))
    }

    @Test
    fun supplySwitchesToTheProfileIdAndLogoutBack() {
        api.addProfile("token", "moneytree-user")
        val intelligence = started()
        intelligence.plugin.supply("token", "myaccount")
        // The device_id switches to the moneytree_id that the profile for this token returns.
        waitFor { countlyServer.requests.any { it["device_id"] == "moneytree-user" } }
        intelligence.plugin.detectLogout()
        // Checked without waiting, so the test expects detectLogout to restore the anonymous id
        // before it returns.
        assertEquals(anonymousId(), countly.deviceID)
    }

    @Test
    fun logoutDropsQueuedEvents() {
        // No client is registered, so the module never starts and the event stays queued until
        // logout clears it.
        val intelligence = setup()
        intelligence.recordEvent("queued")
        intelligence.plugin.detectLogout()
        assertTrue(intelligence.controller.pendingEvents.isEmpty())
    }

    @Test
    fun activitySessionsReachCountlyOnceItIsInitialized() {
        // A session from an activity that ran before initialization must reach Countly neither
        // then nor later; only the next activity's start sends begin_session=1 with the app key
        // and the anonymous id.
        val intelligence = failedFirstFetch()
        Robolectric.buildActivity(Activity::class.java).setup().stop()
        intelligence.controller.fetchClientAppInfo()
        waitFor { initialized() }
        assertTrue(countlyServer.requests.isEmpty())

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        waitFor { countlyServer.requests.isNotEmpty() }
        val begin = countlyServer.requests[0]
        assertEquals(listOf("1", "app-key", anonymousId()), listOf(begin["begin_session"], begin["app_key"], begin["device_id"]))
        activity.stop()
        waitFor { countlyServer.requests.any { "end_session" in it } }
    }

    @Test
    fun aCapabilityChangeWhileNotReadyFetchesAgain() {
        // While an activity runs the module registers exactly one network callback; a capability
        // change triggers a new fetch, which now finds the client, and stopping the activity must
        // unregister the callback.
        failedFirstFetch()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.networkCallbacks.single()
            .onCapabilitiesChanged(ShadowNetwork.newInstance(1), ShadowNetworkCapabilities.newInstance())
        waitFor { initialized() }
        activity.stop()
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun getInstanceReturnsTheHostsModuleOrThrows() {
        val intelligence = setup()
        assertSame(MoneytreeLink.getInstance().getModule(MoneytreeIntelligence::class.java), intelligence)

        // A configuration that names no factories creates no module, so getModule finds none and
        // getInstance throws IllegalStateException.
        MoneytreeLink.setup(app, MoneytreeLinkConfiguration("client", LinkEnvironment.PROD))
        assertThrows(IllegalStateException::class.java) { MoneytreeIntelligence.getInstance() }
    }

    @Test
    fun aClientWithoutIntelligenceStartsNothingAndIsAskedAgain() {
        // A null url leaves partnerConfigs without moneytreeIntelligence, so no sampling happens,
        // the flag stays unset and a later fetch asks the server again.
        api.addClient("client", url = null)
        val intelligence = setup()
        waitFor { api.requests.size == 1 }
        intelligence.controller.fetchClientAppInfo()
        waitFor { api.requests.size == 2 }
        assertFalse(countly.isInitialized)
        assertFalse(initialized())
    }

    @Test
    fun supplyAsksNothingBeforeTheSamplingDecision() {
        setup().plugin.supply("token", "myaccount")
        waitFor { api.requests.isNotEmpty() }
        // No request can be waited for by its absence, so the sleep gives a stray profile request
        // time to arrive.
        Thread.sleep(200)
        assertEquals(listOf("jp-api-staging.service.example/client_apps/client/info"), api.requests)
    }

    @Test
    fun anUnknownTokenOrAProfileWithoutIdLeavesTheDeviceId() {
        // The unknown token gets a 401, and a profile without moneytree_id fails to parse, as
        // JsonAdaptersTest shows; three requests are the info fetch plus both profile calls.
        api.addProfile("no-id", null)
        val intelligence = started()
        intelligence.plugin.supply("unknown", "myaccount")
        intelligence.plugin.supply("no-id", "myaccount")
        waitFor { api.requests.size == 3 }
        Thread.sleep(200)
        assertEquals(anonymousId(), countly.deviceID)
    }
}
