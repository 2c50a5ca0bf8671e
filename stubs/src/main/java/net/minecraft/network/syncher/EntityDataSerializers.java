// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: the metadata types the
// display entities use. ARGB, OPTIONAL_ARGB, BRIGHTNESS and BILLBOARD are the vanilla INT/BYTE printed
// readably (#AARRGGBB, "none" for -1, block/sky light, billboard name); item and block values hold the
// Bukkit ItemStack / BlockData the wrappers were given.
package net.minecraft.network.syncher;

import java.util.Locale;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Display;
import org.bukkit.inventory.ItemStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * These serializers only copy values and print them for logs; vanilla's also carry the codec that
 * writes each value to the network and are registered with network ids, so nothing here can encode
 * a slot.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>("byte", UnaryOperator.identity(), String::valueOf);
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>("int", UnaryOperator.identity(), String::valueOf);
    public static final EntityDataSerializer<Integer> ARGB = new EntityDataSerializer<>("int", UnaryOperator.identity(),
            value -> String.format(Locale.ROOT, "#%08X", value));
    public static final EntityDataSerializer<Integer> OPTIONAL_ARGB = new EntityDataSerializer<>("int", UnaryOperator.identity(),
            value -> value == -1 ? "none" : String.format(Locale.ROOT, "#%08X", value));
    public static final EntityDataSerializer<Integer> BRIGHTNESS = new EntityDataSerializer<>("int", UnaryOperator.identity(),
            value -> value == -1 ? "none" : ((value >> 4) & 0xF) + "/" + ((value >> 20) & 0xF));
    public static final EntityDataSerializer<Byte> BILLBOARD = new EntityDataSerializer<>("byte", UnaryOperator.identity(),
            value -> Display.Billboard.values()[value].name());
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>("float", UnaryOperator.identity(), String::valueOf);
    /**
     * Holds an Adventure Component, where vanilla's COMPONENT holds Minecraft's own chat
     * Component.
     */
    public static final EntityDataSerializer<Component> COMPONENT = new EntityDataSerializer<>("component", UnaryOperator.identity(),
            value -> '"' + MiniMessage.miniMessage().serialize(value) + '"');
    public static final EntityDataSerializer<Vector3f> VECTOR3 = new EntityDataSerializer<>("vector3", Vector3f::new,
            value -> value.x + "," + value.y + "," + value.z);
    public static final EntityDataSerializer<Quaternionf> QUATERNION = new EntityDataSerializer<>("quaternion", Quaternionf::new,
            value -> value.x + "," + value.y + "," + value.z + "," + value.w);
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<>("item_stack", ItemStack::clone, String::valueOf);
    public static final EntityDataSerializer<BlockData> BLOCK_STATE = new EntityDataSerializer<>("block_state", BlockData::clone, String::valueOf);

    private EntityDataSerializers() {
    }
}
