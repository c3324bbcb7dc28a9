/*
 * Moshi adapter for PartnerConfig, whose single field moneytreeIntelligence may be absent or null.
 * fromJson records in a bit mask whether the key appeared. It then builds the object through the
 * class's defaults constructor, which takes the value, the mask and a marker. That constructor is
 * looked up by reflection once and then cached. toJson always writes the key, even when the value
 * is null.
 */
package com.gallerio.intelligence.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ClientAppInfoResponse_PartnerConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ClientAppInfoResponse.PartnerConfig>() {

    private val options: JsonReader.Options = JsonReader.Options.of("moneytreeIntelligence")

    private val nullableIntelligenceDataAdapter: JsonAdapter<ClientAppInfoResponse.PartnerConfig.IntelligenceData?> =
        moshi.adapter<ClientAppInfoResponse.PartnerConfig.IntelligenceData?>(ClientAppInfoResponse.PartnerConfig.IntelligenceData::class.java, emptySet(), "moneytreeIntelligence")

    @Volatile
    private var constructorRef: Constructor<ClientAppInfoResponse.PartnerConfig>? = null

    override fun toString(): String = buildString(57) {
        append("GeneratedJsonAdapter(").append("ClientAppInfoResponse.PartnerConfig").append(')')
    }

    override fun fromJson(reader: JsonReader): ClientAppInfoResponse.PartnerConfig {
        var moneytreeIntelligence: ClientAppInfoResponse.PartnerConfig.IntelligenceData? = null
        // All bits start set (-1), meaning every parameter takes its default; for example, with
        // the key present the mask becomes -2 (bit 0 cleared) and the read value is used, while
        // without it the mask stays -1 and the constructor applies the default null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    moneytreeIntelligence = nullableIntelligenceDataAdapter.fromJson(reader)
                    // A cleared bit tells the default constructor the value was present.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Racing threads may each look the constructor up, but whichever result is stored in the
        // volatile field is equivalent.
        val localConstructor: Constructor<ClientAppInfoResponse.PartnerConfig> = this.constructorRef
            ?: ClientAppInfoResponse.PartnerConfig::class.java.getDeclaredConstructor(
                ClientAppInfoResponse.PartnerConfig.IntelligenceData::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        return localConstructor.newInstance(
            moneytreeIntelligence,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: ClientAppInfoResponse.PartnerConfig?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("moneytreeIntelligence")
        nullableIntelligenceDataAdapter.toJson(writer, value.moneytreeIntelligence)
        writer.endObject()
    }
}
