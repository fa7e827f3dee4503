// STAND-IN: ProtocolLib API, only the members the project calls.
package com.comphenix.protocol;

public final class ProtocolLibrary {
    private static ProtocolManager protocolManager;

    private ProtocolLibrary() {
    }

    public static ProtocolManager getProtocolManager() {
        return protocolManager;
    }

    /** Set by the host when the ProtocolLib stand-in is present (null when not). */
    public static void setProtocolManager(ProtocolManager manager) {
        protocolManager = manager;
    }
}
