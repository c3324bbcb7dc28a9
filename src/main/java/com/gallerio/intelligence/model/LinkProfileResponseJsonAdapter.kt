/*
 * Converts between a JSON object and LinkProfileResponse, whose one required string property is
 * read and written through a single string adapter. fromJson walks the object's keys against
 * options and builds the result only after the object closes, while toJson writes the same single
 * key back.
 */
package com.gallerio.intelligence.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class LinkProfileResponseJsonAdapter(moshi: Moshi) : JsonAdapter<LinkProfileResponse>() {
    /**
     * selectName returns 0 for this only key and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("moneytree_id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "moneytreeId")

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("LinkProfileResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): LinkProfileResponse {
        reader.beginObject()
        var moneytreeId: String? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null here fails at once instead of counting as absent; if the key
                    // appears twice, the later value wins.
                    moneytreeId = stringAdapter.fromJson(reader)
                    if (moneytreeId == null) {
                        throw Util.unexpectedNull("moneytreeId", "moneytree_id", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both name and value lets input carry extra fields without error.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If the key never appeared, as in {}, missingProperty is thrown after the object has been
        // fully consumed.
        return if (moneytreeId != null) {
            LinkProfileResponse(moneytreeId)
        } else {
            throw Util.missingProperty("moneytreeId", "moneytree_id", reader)
        }
    }

    override fun toJson(writer: JsonWriter, value: LinkProfileResponse?) {
        // Null values are rejected here; callers wrap with nullSafe to permit them.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("moneytree_id")
        stringAdapter.toJson(writer, value.moneytreeId)
        writer.endObject()
    }
}
