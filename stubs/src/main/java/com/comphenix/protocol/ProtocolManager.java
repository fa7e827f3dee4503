// STAND-IN: ProtocolLib API, only the members the project calls.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;
import org.bukkit.entity.Player;

public interface ProtocolManager {
    void addPacketListener(PacketListener listener);

    void removePacketListener(PacketListener listener);

    PacketContainer createPacket(PacketType type);

    /** Passes the packet through the sending listeners; unless one cancels it, the player gets it. */
    void sendServerPacket(Player receiver, PacketContainer packet);

    /** Passes a packet the player sent through the receiving listeners. */
    void receiveClientPacket(Player sender, PacketContainer packet);
}
