/*
 * Checks the Moshi adapters of the two response types: any required property that is missing or
 * null throws JsonDataException, unknown keys are skipped, and a null moneytreeIntelligence parses
 * as null.
 */
package com.gallerio.intelligence.model

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonAdaptersTest {
    private val moshi = Moshi.Builder().build()
    private val clientAppInfo = moshi.adapter(ClientAppInfoResponse::class.java)
    private val profile = moshi.adapter(LinkProfileResponse::class.java)

    /**
     * Wraps the intelligence settings in the partnerConfigs nesting that ClientAppInfoResponse
     * expects.
     */
    private fun intelligence(data: String) =
        clientAppInfo.fromJson("""{"partnerConfigs":{"moneytreeIntelligence":$data}}""")

    @Test
    fun missingOrNullPropertiesThrow() {
        for (json in listOf("{}", """{"partnerConfigs":null}""")) {
            assertThrows(JsonDataException::class.java) { clientAppInfo.fromJson(json) }
        }
        // Each case breaks one required property: appKey missing, url null, samplePercentage
        // missing.
        for (data in listOf("""{"url":"u","samplePercentage":1}""", """{"appKey":"k","url":null,"samplePercentage":1}""",
            """{"appKey":"k","url":"u"}""")) {
            assertThrows(JsonDataException::class.java) { intelligence(data) }
        }
        for (json in listOf("{}", """{"moneytree_id":null}""")) {
            assertThrows(JsonDataException::class.java) { profile.fromJson(json) }
        }
    }

    @Test
    fun unknownKeysAreSkippedAndNullIntelligenceParses() {
        // The unknown extra key holds an array and sits between known keys, so the reader must
        // skip a whole nested value.
        val data = intelligence("""{"appKey":"k","extra":[1],"url":"u","samplePercentage":30}""")!!
            .partnerConfigs.moneytreeIntelligence!!
        assertEquals(listOf("k", "u", 30), listOf(data.appKey, data.url, data.samplePercentage))
        // A client without intelligence settings parses, leaving moneytreeIntelligence null.
        assertNull(intelligence("null")!!.partnerConfigs.moneytreeIntelligence)
        assertEquals("id", profile.fromJson("""{"other":{},"moneytree_id":"id"}""")!!.moneytreeId)
    }
}
