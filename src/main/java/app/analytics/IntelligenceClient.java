package app.analytics;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

/**
 * Inner client for intelligence.
 */
public interface IntelligenceClient {

    /**
     * Every parameter is marked NotNull, so callers must supply context, environment and app name.
     */
    void start(
            @NotNull Context context,
            @NotNull String environment,
            @NotNull String appName
    );

    void setListener(
            @NotNull Event listener
    );

    void trackEvent(
            @NotNull String name
    );


    boolean isReady();

    void release();
}
