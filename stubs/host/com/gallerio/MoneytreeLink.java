// Stand-in for the host SDK's MoneytreeLink (the maker's core SDK, which no registry serves): set up
// once by the host app, it loads each module factory that the configuration names, creates the
// module and keeps it for getModule.
package com.gallerio;

import android.content.Context;

import com.gallerio.module.MoneytreeLinkModule;

import java.util.ArrayList;
import java.util.List;

public final class MoneytreeLink {
    private static MoneytreeLink instance;

    private final List<MoneytreeLinkModule> modules = new ArrayList<>();

    private MoneytreeLink() {
    }

    public static synchronized MoneytreeLink setup(
            Context context, MoneytreeLinkConfiguration configuration)
            throws ReflectiveOperationException {
        MoneytreeLink link = new MoneytreeLink();
        for (String factoryName : configuration.getModuleFactories()) {
            MoneytreeLinkModule.Factory factory = (MoneytreeLinkModule.Factory)
                    Class.forName(factoryName).getDeclaredConstructor().newInstance();
            link.modules.add(factory.create(context, configuration));
        }
        instance = link;
        return link;
    }

    public static synchronized MoneytreeLink getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MoneytreeLink was not set up");
        }
        return instance;
    }

    public <T extends MoneytreeLinkModule> T getModule(Class<T> type) {
        for (MoneytreeLinkModule module : modules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        return null;
    }
}
