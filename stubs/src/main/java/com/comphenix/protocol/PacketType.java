// STAND-IN: ProtocolLib API, only the members the project calls.
package com.comphenix.protocol;

/**
 * Only a name and a direction are kept in this stub; ProtocolLib's PacketType also carries the
 * protocol phase and packet ids.
 */
public class PacketType {
    private final String name;
    private final boolean server;

    private PacketType(String name, boolean server) {
        this.name = name;
        this.server = server;
    }

    public boolean isServer() {
        return server;
    }

    @Override
    public String toString() {
        return (server ? "Play.Server." : "Play.Client.") + name;
    }

    public static class Play {
        public static class Server {
            public static final PacketType HELD_ITEM_SLOT = new PacketType("HELD_ITEM_SLOT", true);
            public static final PacketType SET_SLOT = new PacketType("SET_SLOT", true);
            public static final PacketType WINDOW_ITEMS = new PacketType("WINDOW_ITEMS", true);
        }

        public static class Client {
            public static final PacketType POSITION = new PacketType("POSITION", false);
            public static final PacketType POSITION_LOOK = new PacketType("POSITION_LOOK", false);
            public static final PacketType LOOK = new PacketType("LOOK", false);
            public static final PacketType HELD_ITEM_SLOT = new PacketType("HELD_ITEM_SLOT", false);
            public static final PacketType WINDOW_CLICK = new PacketType("WINDOW_CLICK", false);
            public static final PacketType BLOCK_DIG = new PacketType("BLOCK_DIG", false);
            public static final PacketType ARM_ANIMATION = new PacketType("ARM_ANIMATION", false);
            public static final PacketType ENTITY_ACTION = new PacketType("ENTITY_ACTION", false);
            public static final PacketType CLIENT_COMMAND = new PacketType("CLIENT_COMMAND", false);
            public static final PacketType BLOCK_PLACE = new PacketType("BLOCK_PLACE", false);
            public static final PacketType USE_ITEM = new PacketType("USE_ITEM", false);
        }
    }
}
