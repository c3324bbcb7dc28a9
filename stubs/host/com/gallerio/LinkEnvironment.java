// Stand-in for the host SDK's LinkEnvironment (the maker's core SDK, which no registry serves).
package com.gallerio;

public enum LinkEnvironment {
    PROD,
    DEV
}
