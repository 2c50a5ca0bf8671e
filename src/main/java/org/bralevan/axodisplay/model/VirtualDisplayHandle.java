/*
 * Immutable description of one virtual entity: its id, UUID, native platform object, Bukkit entity
 * and layer type. Both convenience constructors take the UUID from the Bukkit entity.
 */
package org.bralevan.axodisplay.model;

import java.util.UUID;

import org.bralevan.axodisplay.config.DisplayLayerTemplate;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;

/**
 * Metadata runtime de una entidad virtual.
 */
public record VirtualDisplayHandle(
    int entityId,
    UUID entityUuid,
    Object nativeHandle,
    Entity bukkitEntity,
    DisplayLayerTemplate.Type type
) {
    public VirtualDisplayHandle(final int entityId, final Object nativeHandle, final TextDisplay bukkitDisplay) {
        // The text display shortcut fixes the type to TEXT.
        this(entityId, bukkitDisplay.getUniqueId(), nativeHandle, bukkitDisplay, DisplayLayerTemplate.Type.TEXT);
    }

    public VirtualDisplayHandle(final int entityId, final Object nativeHandle, final Entity bukkitEntity,
                                final DisplayLayerTemplate.Type type) {
        this(entityId, bukkitEntity.getUniqueId(), nativeHandle, bukkitEntity, type);
    }

    /** Devuelve la entidad como TextDisplay; sólo válido en capas TEXT. */
    public TextDisplay bukkitDisplay() {
        // Checks the entity's real class, not the type field, so a TEXT-typed handle around a
        // non-text entity still throws.
        if (this.bukkitEntity instanceof TextDisplay display) return display;
        throw new IllegalStateException("El handle no corresponde a una capa TEXT");
    }
}
