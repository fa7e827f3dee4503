// STAND-IN: ProtocolLib API, only the members the project calls.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {
    protected Plugin plugin;
    private final ListeningWhitelist sendingWhitelist;
    private final ListeningWhitelist receivingWhitelist;

    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
        this.plugin = plugin;
        this.sendingWhitelist = ListeningWhitelist.of(listenerPriority, types, true);
        this.receivingWhitelist = ListeningWhitelist.of(listenerPriority, types, false);
    }

    /**
     * Both handlers do nothing in this stub, whereas ProtocolLib's PacketAdapter throws
     * IllegalStateException from whichever one a subclass did not override.
     */
    @Override
    public void onPacketSending(PacketEvent event) {
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
    }

    @Override
    public ListeningWhitelist getSendingWhitelist() {
        return sendingWhitelist;
    }

    @Override
    public ListeningWhitelist getReceivingWhitelist() {
        return receivingWhitelist;
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }
}
