/*
 * Builds intelligence API objects for a given server base URL; the private variant also needs a
 * token alongside the URL.
 */
package app.analytics;

import com.gallerio.intelligence.internal.IntelligenceApi;
import com.gallerio.intelligence.internal.IntelligencePrivateApi;

import org.jetbrains.annotations.NotNull;

public interface IntelligenceApiProvider {

    @NotNull
    IntelligenceApi getIntelligenceApi(@NotNull String baseUrl);

    /**
     * Unlike the public API, callers must also supply a non-null token.
     */
    @NotNull
    IntelligencePrivateApi getPrivateIntelligenceApi(
            @NotNull String baseUrl,
            @NotNull String token);
}
