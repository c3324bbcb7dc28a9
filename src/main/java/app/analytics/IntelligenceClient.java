package app.analytics;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

/**
 * Inner client for intelligence.
 */
public interface IntelligenceClient {

    /**
     * Every parameter is marked NotNull, so callers must supply context, server URL and app key.
     */
    void start(
            @NotNull Context context,
            @NotNull String serverURL,
            @NotNull String appKey
    );

    void recordEvent(
            @NotNull Event event
    );

    void setUserId(
            @NotNull String userId
    );


    boolean isReady();

    void release();
}
