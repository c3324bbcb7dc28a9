// Stand-in for the host SDK's LifecycleListenerPlugin (the maker's core SDK, which no registry
// serves): the host hands each module's plugin the user's login and logout.
package com.gallerio.listener;

public interface LifecycleListenerPlugin {

    void supply(String token, String resourceServer);

    void detectLogout();
}
