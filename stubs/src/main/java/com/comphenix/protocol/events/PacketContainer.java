// STAND-IN: ProtocolLib API, only the members the project calls.
package com.comphenix.protocol.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers;
import org.bukkit.inventory.ItemStack;

/**
 * A packet as its typed fields, laid out as the 1.20 protocol has them: SET_SLOT (window id,
 * state id, slot; item), WINDOW_ITEMS (window id, state id; items), HELD_ITEM_SLOT (slot),
 * CLIENT_COMMAND (action); other types have no fields until a test gives them some.
 */
public class PacketContainer {
    private final PacketType type;
    private final List<Object> integers;
    private final List<Object> items;
    private final List<Object> itemLists;
    private final List<Object> clientCommands;

    public PacketContainer(PacketType type) {
        this.type = type;
        String name = type.toString();
        // Only these four types get fields, matched by name suffix and zero or null at first;
        // ProtocolLib reads the real packet's fields by reflection.
        integers = fields(name.endsWith("SET_SLOT") ? 3 : name.endsWith("WINDOW_ITEMS") ? 2 : name.endsWith("HELD_ITEM_SLOT") ? 1 : 0, 0);
        items = fields(name.endsWith("SET_SLOT") ? 1 : 0, null);
        itemLists = fields(name.endsWith("WINDOW_ITEMS") ? 1 : 0, new ArrayList<ItemStack>());
        clientCommands = fields(name.endsWith("CLIENT_COMMAND") ? 1 : 0, null);
    }

    private static List<Object> fields(int count, Object initial) {
        return new ArrayList<>(Collections.nCopies(count, initial));
    }

    public PacketType getType() {
        return type;
    }

    public StructureModifier<Integer> getIntegers() {
        return new StructureModifier<>(integers);
    }

    public StructureModifier<ItemStack> getItemModifier() {
        return new StructureModifier<>(items);
    }

    public StructureModifier<List<ItemStack>> getItemListModifier() {
        return new StructureModifier<>(itemLists);
    }

    public StructureModifier<EnumWrappers.ClientCommand> getClientCommands() {
        return new StructureModifier<>(clientCommands);
    }

    @Override
    public String toString() {
        return "PacketContainer[type=" + type + ", integers=" + integers + ", items=" + items
                + ", itemLists=" + itemLists + ", clientCommands=" + clientCommands + "]";
    }
}
