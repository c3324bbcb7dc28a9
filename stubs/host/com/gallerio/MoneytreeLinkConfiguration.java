// Stand-in for the host SDK's MoneytreeLinkConfiguration (the maker's core SDK, which no registry
// serves): the client id, the environment and the class names of the module factories to load.
package com.gallerio;

import java.util.Arrays;
import java.util.List;

public final class MoneytreeLinkConfiguration {
    private final String clientId;
    private final LinkEnvironment linkEnvironment;
    private final List<String> moduleFactories;

    public MoneytreeLinkConfiguration(
            String clientId, LinkEnvironment linkEnvironment, String... moduleFactories) {
        this.clientId = clientId;
        this.linkEnvironment = linkEnvironment;
        this.moduleFactories = Arrays.asList(moduleFactories);
    }

    public String getClientId() {
        return clientId;
    }

    public LinkEnvironment getLinkEnvironment() {
        return linkEnvironment;
    }

    public List<String> getModuleFactories() {
        return moduleFactories;
    }
}
