/*
 * Moshi adapter that turns ClientAppInfoResponse into and out of a JSON object with one required
 * key, partnerConfigs. fromJson matches the object's names against a prebuilt option list and
 * hands the matching value to the nested PartnerConfig adapter. It rejects both a null and a
 * missing value. toJson writes the same single field.
 */
package com.gallerio.intelligence.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ClientAppInfoResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ClientAppInfoResponse>() {

    /**
     * Index 0 in selectName results maps to partnerConfigs; any other name yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("partnerConfigs")

    private val partnerConfigAdapter: JsonAdapter<ClientAppInfoResponse.PartnerConfig> =
        moshi.adapter<ClientAppInfoResponse.PartnerConfig>(ClientAppInfoResponse.PartnerConfig::class.java, emptySet(), "partnerConfigs")

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("ClientAppInfoResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): ClientAppInfoResponse {
        var partnerConfigs: ClientAppInfoResponse.PartnerConfig? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A later duplicate key overwrites an earlier one.
                0 -> partnerConfigs = partnerConfigAdapter.fromJson(reader) ?: throw Util.unexpectedNull("partnerConfigs", "partnerConfigs", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reached only after the whole object is consumed, so a missing key fails here rather than
        // mid-read.
        return ClientAppInfoResponse(
            partnerConfigs = partnerConfigs ?: throw Util.missingProperty("partnerConfigs", "partnerConfigs", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ClientAppInfoResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("partnerConfigs")
        partnerConfigAdapter.toJson(writer, value.partnerConfigs)
        writer.endObject()
    }
}
