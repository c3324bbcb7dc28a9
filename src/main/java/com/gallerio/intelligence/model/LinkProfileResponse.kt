/*
 * Moshi model mapping the JSON key moneytree_id to moneytreeId, which is required.
 */
package com.gallerio.intelligence.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class LinkProfileResponse(@Json(name = "moneytree_id") val moneytreeId: String)
