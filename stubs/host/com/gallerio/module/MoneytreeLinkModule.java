// Stand-in for the host SDK's MoneytreeLinkModule (the maker's core SDK, which no registry serves).
package com.gallerio.module;

import android.content.Context;

import com.gallerio.MoneytreeLinkConfiguration;
import com.gallerio.listener.LifecycleListenerPlugin;

public interface MoneytreeLinkModule {

    LifecycleListenerPlugin getPlugin();

    interface Factory {
        MoneytreeLinkModule create(Context context, MoneytreeLinkConfiguration configuration);
    }
}
