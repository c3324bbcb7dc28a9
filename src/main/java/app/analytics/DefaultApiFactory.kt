package app.analytics

import com.gallerio.intelligence.internal.IntelligenceApi
import com.gallerio.intelligence.internal.IntelligencePrivateApi
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the APIs with Retrofit on OkHttp and Moshi for the given base URL.
 */
class DefaultApiFactory : IntelligenceApiProvider {
    private val client = OkHttpClient()

    override fun getIntelligenceApi(baseUrl: String): IntelligenceApi =
        retrofit(baseUrl, client).create(IntelligenceApi::class.java)

    /**
     * Every request of the returned API carries the access token as a bearer token.
     */
    override fun getPrivateIntelligenceApi(baseUrl: String, token: String): IntelligencePrivateApi {
        val authorizedClient = client.newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
        }.build()
        return retrofit(baseUrl, authorizedClient).create(IntelligencePrivateApi::class.java)
    }

    private fun retrofit(baseUrl: String, client: OkHttpClient) = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create())
        .build()
}
