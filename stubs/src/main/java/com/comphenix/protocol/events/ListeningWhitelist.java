// STAND-IN: ProtocolLib API, only the members the project calls.
package com.comphenix.protocol.events;

import java.util.Arrays;
import java.util.Collection;

import com.comphenix.protocol.PacketType;

public class ListeningWhitelist {
    private final ListenerPriority priority;
    private final Collection<PacketType> types;

    public ListeningWhitelist(ListenerPriority priority, Collection<PacketType> types) {
        this.priority = priority;
        this.types = types;
    }

    public ListenerPriority getPriority() {
        return priority;
    }

    public Collection<PacketType> getTypes() {
        return types;
    }

    static ListeningWhitelist of(ListenerPriority priority, PacketType[] types, boolean server) {
        return new ListeningWhitelist(priority, Arrays.stream(types).filter(t -> t.isServer() == server).toList());
    }
}
