// The start: does the host app's part against the stand-in servers and prints what the Countly
// stand-in received. Run it with: mvn -q test -Dtest=IntelligenceExample
package example

import android.app.Activity
import com.gallerio.LinkEnvironment
import com.gallerio.MoneytreeLink
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.intelligence.MoneytreeIntelligence
import com.gallerio.intelligence.MoneytreeIntelligenceFactory
import ly.count.android.sdk.Countly
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ApiServer
import stubs.CountlyServer

/**
 * Robolectric supplies the Application and drives the Activity lifecycle on the JVM, so the module
 * and Countly run without a device.
 */
@RunWith(RobolectricTestRunner::class)
class IntelligenceExample {

    /**
     * use closes both servers even when the run throws; the Countly server opens first so its URL
     * can go into the client app info.
     */
    @Test
    fun start() = CountlyServer().use { countly ->
        ApiServer().use { api ->
            api.addClient("example-client", countly.url, "example-app-key", samplePercentage = 100)
            api.addProfile("example-token", "example-moneytree-id")

            // setup instantiates the named factory by reflection and keeps the module it creates;
            // the client id must match the one added above.
            MoneytreeLink.setup(
                RuntimeEnvironment.getApplication(),
                MoneytreeLinkConfiguration(
                    "example-client", LinkEnvironment.DEV, MoneytreeIntelligenceFactory::class.java.name
                )
            )
            val intelligence = MoneytreeIntelligence.getInstance()
            // The client app info arrives on OkHttp's thread.
            waitFor { Countly.sharedInstance().isInitialized }

            // setup() starts the activity, which begins the Countly session.
            val activity = Robolectric.buildActivity(Activity::class.java).setup()
            intelligence.recordEvent("example_opened", mapOf("screen" to "home"))
            // The module asks for the profile of this token, whose moneytree_id becomes Countly's
            // device id.
            intelligence.plugin.supply("example-token", "myaccount")
            // Countly names each request with the device id of the moment it sends it.
            waitFor { countly.requests.any { it["device_id"] == "example-moneytree-id" } }
            intelligence.recordEvent("example_logged_in")
            // detectLogout returns the device id to the anonymous id, so the next event is sent
            // under that id.
            intelligence.plugin.detectLogout()
            intelligence.recordEvent("example_logged_out")
            activity.stop()
            // Waiting for both the logged-out event and a final end_session means the loop below
            // prints the complete run.
            waitFor {
                countly.requests.any { it["events"]?.contains("example_logged_out") == true } &&
                    countly.requests.last().containsKey("end_session")
            }

            for (request in countly.requests) {
                // Session-only requests carry no events, leaving null here, which listOfNotNull
                // drops.
                val events = request["events"]?.let { JSONArray(it) }
                println(listOfNotNull(
                    "device_id=${request["device_id"]}",
                    "begin_session".takeIf { request.containsKey(it) },
                    "end_session".takeIf { request.containsKey(it) },
                    events?.let { (0 until it.length()).map { i -> it.getJSONObject(i) } }
                        ?.joinToString(prefix = "events=") { e -> e.getString("key") + (e.optJSONObject("segmentation") ?: "") }
                ).joinToString(" "))
            }
        }
    }

    /**
     * Polls every 20 ms for up to 10 s; check throws IllegalStateException on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }
}
