// Stand-in for Bukkit's org.bukkit.entity.TextDisplay (with Paper's Component text()).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

/**
 * Unlike Bukkit, getText and the other getters are absent.
 */
public interface TextDisplay extends Display {
    Component text();

    void text(Component text);

    void setText(String text);

    void setLineWidth(int width);

    void setBackgroundColor(Color color);

    void setTextOpacity(byte opacity);

    void setShadowed(boolean shadow);

    void setSeeThrough(boolean seeThrough);
}
