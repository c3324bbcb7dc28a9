/*
 * Moshi adapter for IntelligenceData, an object with three required fields: appKey and url as
 * strings and samplePercentage as an int. fromJson stores each field in a nullable local as its
 * name is matched. After the object closes it builds the data class and fails if any field was
 * missing; an explicit JSON null fails at once. toJson writes the three fields in a fixed order.
 */
package com.gallerio.intelligence.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ClientAppInfoResponse_PartnerConfig_IntelligenceDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ClientAppInfoResponse.PartnerConfig.IntelligenceData>() {

    /**
     * Option order fixes the selectName indices handled below: 0 appKey, 1 url, 2
     * samplePercentage.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("appKey", "url", "samplePercentage")

    /**
     * One string adapter serves both appKey and url.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "appKey")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(), "samplePercentage")

    override fun toString(): String = buildString(74) {
        append("GeneratedJsonAdapter(").append("ClientAppInfoResponse.PartnerConfig.IntelligenceData").append(')')
    }

    override fun fromJson(reader: JsonReader): ClientAppInfoResponse.PartnerConfig.IntelligenceData {
        var appKey: String? = null
        var url: String? = null
        var samplePercentage: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> appKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appKey", "appKey", reader)
                1 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
                // No range check is applied here, so a value such as 150 or -5 is accepted as
                // read.
                2 -> samplePercentage = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("samplePercentage", "samplePercentage", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Named arguments let each check report its own field; of several missing fields, the
        // first in the order shown is reported.
        return ClientAppInfoResponse.PartnerConfig.IntelligenceData(
            appKey = appKey ?: throw Util.missingProperty("appKey", "appKey", reader),
            url = url ?: throw Util.missingProperty("url", "url", reader),
            samplePercentage = samplePercentage ?: throw Util.missingProperty("samplePercentage", "samplePercentage", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ClientAppInfoResponse.PartnerConfig.IntelligenceData?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("appKey")
        stringAdapter.toJson(writer, value.appKey)
        writer.name("url")
        stringAdapter.toJson(writer, value.url)
        writer.name("samplePercentage")
        intAdapter.toJson(writer, value.samplePercentage)
        writer.endObject()
    }
}
