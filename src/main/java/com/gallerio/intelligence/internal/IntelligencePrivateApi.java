/*
 * Retrofit GET of the profile; the token comes from the OkHttp client, not a parameter.
 */
package com.gallerio.intelligence.internal;

import com.gallerio.intelligence.model.LinkProfileResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface IntelligencePrivateApi {

    @GET("profile")
    Call<LinkProfileResponse> profile();
}
