/*
 * Creates the intelligence module from an Android context and link configuration, exposing it
 * through the MoneytreeLinkModule factory interface.
 */
package com.gallerio.intelligence;

import android.content.Context;
import android.support.annotation.Keep;

import com.gallerio.MoneytreeLinkConfiguration;
import com.gallerio.module.MoneytreeLinkModule;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point.
 */
@Keep
public final class MoneytreeIntelligenceFactory implements MoneytreeLinkModule.Factory {

  @Override
  public MoneytreeLinkModule create(@NotNull Context context, @NotNull MoneytreeLinkConfiguration configuration) {
    // Each call returns a new instance; nothing is cached or shared between calls.
    return new MoneytreeIntelligence(context, configuration);
  }
}
