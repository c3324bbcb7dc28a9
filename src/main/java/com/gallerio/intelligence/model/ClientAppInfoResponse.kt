/*
 * Moshi models for the client app info response; only partnerConfigs is required, and the
 * intelligence block within it may be absent.
 */
package com.gallerio.intelligence.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ClientAppInfoResponse(val partnerConfigs: PartnerConfig) {

    @JsonClass(generateAdapter = true)
    internal class PartnerConfig(val moneytreeIntelligence: IntelligenceData? = null) {

        @JsonClass(generateAdapter = true)
        internal class IntelligenceData(val appKey: String, val url: String, val samplePercentage: Int)
    }
}
