/*
 * Retrofit call for GET client_apps/{clientId}/info, with the client id placed in the path, parsed
 * into ClientAppInfoResponse.
 */
package com.gallerio.intelligence.internal;

import com.gallerio.intelligence.model.ClientAppInfoResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface IntelligenceApi {

    @GET("client_apps/{clientId}/info")
    Call<ClientAppInfoResponse> clientAppInfoAsync(@Path("clientId") String clientId);
}
