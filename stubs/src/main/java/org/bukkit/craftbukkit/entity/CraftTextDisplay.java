// Stand-in for CraftBukkit's CraftTextDisplay: text, line width, background, opacity and the shadow /
// see-through style flags in the NMS text display's metadata.
package org.bukkit.craftbukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Color;
import org.bukkit.entity.TextDisplay;

public class CraftTextDisplay extends CraftDisplay implements TextDisplay {
    private static final int DEFAULT_BACKGROUND = 0x40000000;

    public CraftTextDisplay(net.minecraft.world.entity.Display.TextDisplay entity) {
        super(entity);
    }

    @Override
    public net.minecraft.world.entity.Display.TextDisplay getHandle() { return (net.minecraft.world.entity.Display.TextDisplay) entity; }

    @Override
    public Component text() { return data().get(net.minecraft.world.entity.Display.TextDisplay.DATA_TEXT); }

    /**
     * The Adventure component goes into the entity data as given, whereas Paper first converts it
     * to a vanilla chat component.
     */
    @Override
    public void text(Component text) {
        data().set(net.minecraft.world.entity.Display.TextDisplay.DATA_TEXT, text == null ? Component.empty() : text);
    }

    @Override
    public void setText(String text) {
        text(text == null ? Component.empty() : LegacyComponentSerializer.legacySection().deserialize(text));
    }

    @Override
    public void setLineWidth(int width) { data().set(net.minecraft.world.entity.Display.TextDisplay.DATA_LINE_WIDTH, width); }

    /** Null restores the default background. */
    @Override
    public void setBackgroundColor(Color color) {
        data().set(net.minecraft.world.entity.Display.TextDisplay.DATA_BACKGROUND, color == null ? DEFAULT_BACKGROUND : color.asARGB());
    }

    @Override
    public void setTextOpacity(byte opacity) { data().set(net.minecraft.world.entity.Display.TextDisplay.DATA_TEXT_OPACITY, opacity); }

    @Override
    public void setShadowed(boolean shadow) { setStyleFlag(net.minecraft.world.entity.Display.TextDisplay.FLAG_SHADOW, shadow); }

    @Override
    public void setSeeThrough(boolean seeThrough) { setStyleFlag(net.minecraft.world.entity.Display.TextDisplay.FLAG_SEE_THROUGH, seeThrough); }

    private void setStyleFlag(int mask, boolean on) {
        byte flags = data().get(net.minecraft.world.entity.Display.TextDisplay.DATA_STYLE_FLAGS);
        data().set(net.minecraft.world.entity.Display.TextDisplay.DATA_STYLE_FLAGS, (byte) (on ? flags | mask : flags & ~mask));
    }
}
