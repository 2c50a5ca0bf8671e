/*
 * Builds the packet-backed virtual entities for one player: a text display for the player's own
 * entry plus one Display entity per layer template, all spawned at the owner's current position.
 * createDisplay checks that the owner is online and that PacketUtils reports the backend as
 * available, then creates the main display, wraps it in a PlayerDisplay and passes each template
 * to createLayer. addLayer reuses createLayer to attach a single template to an existing
 * PlayerDisplay. createLayer applies the shared Display settings first and the type-specific
 * content second, and attaches the layer only when every step succeeded. Errors are logged instead
 * of thrown: a failed main display yields null, and a failed layer is skipped.
 */
package org.bralevan.axodisplay.display;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bralevan.axodisplay.config.DisplayLayerTemplate;
import org.bralevan.axodisplay.model.DisplayLayerInstance;
import org.bralevan.axodisplay.model.PlayerDisplay;
import org.bralevan.axodisplay.model.VirtualDisplayHandle;
import org.bralevan.axodisplay.packet.PacketUtils;
import org.bralevan.axodisplay.util.BlockDataUtil;
import org.bralevan.axodisplay.util.ColorUtil;
import org.bralevan.axodisplay.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Crea los Displays virtuales y aplica las transformaciones de cada capa.
 */
public final class DisplayFactory {
    /**
     * Receives a severe entry when the main display fails and a warning for each skipped layer.
     */
    private final Logger logger;

    public DisplayFactory(Logger logger) {
        this.logger = logger;
    }

    /**
     * Builds a display with no layers, under the same null rules as the two-argument overload.
     */
    public PlayerDisplay createDisplay(Player owner) {
        return createDisplay(owner, List.of());
    }

    /**
     * Crea el vehículo virtual y todas las capas necesarias en la misma ubicación inicial.
     */
    public PlayerDisplay createDisplay(Player owner, List<DisplayLayerTemplate> layerTemplates) {
        // A null or offline owner returns null before any packet work is attempted.
        if (owner == null || !owner.isOnline()) return null;
        // Without the packet backend no virtual entity can exist, so the call logs and returns
        // null instead of failing later.
        if (!PacketUtils.isAvailable()) {
            logger.warning("[AxoDisplay] No se puede crear el display porque NMS no está disponible.");
            return null;
        }
        try {
            // Each call gets a fresh random UUID, so a recreated display never shares an identity
            // with the one it replaces.
            UUID entityUuid = UUID.randomUUID();
            Location loc = owner.getLocation();
            VirtualDisplayHandle handle = PacketUtils.createVirtualDisplay(owner.getWorld(), entityUuid, loc.getX(), loc.getY(), loc.getZ());
            TextDisplay bukkitWrapper = handle.bukkitDisplay();
            // Zero durations make position and transformation changes apply at once instead of
            // blending across ticks.
            bukkitWrapper.setInterpolationDuration(0);
            bukkitWrapper.setInterpolationDelay(0);
            bukkitWrapper.setTeleportDuration(0);
            
            PlayerDisplay playerDisplay = new PlayerDisplay(owner.getUniqueId(), owner.getWorld().getUID(),
                    owner.getEntityId(), handle.entityId(), entityUuid, handle.nativeHandle(), bukkitWrapper);
            // A null template list is treated as empty. createLayer absorbs its own failures, so a
            // bad template never discards the main display.
            if (layerTemplates != null) {
                for (DisplayLayerTemplate template : layerTemplates) {
                    createLayer(owner, loc, playerDisplay, template);
                }
            }
            return playerDisplay;
        } catch (Exception | LinkageError e) {
            logger.log(Level.SEVERE, "[AxoDisplay] Error instanciando el display virtual para " + owner.getName(), e);
            return null;
        }
    }

    /**
     * Returns false on any null argument, an offline owner, an invalid parent, or a layer id
     * already present. Otherwise the result is re-read from the parent, because createLayer
     * swallows its errors and may attach nothing.
     */
    public boolean addLayer(Player owner, PlayerDisplay parent, DisplayLayerTemplate template) {
        if (owner == null || parent == null || template == null || !owner.isOnline() || !parent.isValid()) return false;
        if (parent.getLayer(template.id()) != null) return false;
        // The new layer spawns at the owner's current location, not where the display was first
        // created.
        createLayer(owner, owner.getLocation(), parent, template);
        return parent.getLayer(template.id()) != null;
    }

    /**
     * Creates one layer entity and configures it. The layer reaches the parent only at the end, so
     * any exception along the way leaves the parent unchanged.
     */
    private void createLayer(Player owner, Location location, PlayerDisplay parent, DisplayLayerTemplate template) {
        try {
            UUID layerUuid = UUID.randomUUID();
            VirtualDisplayHandle handle = PacketUtils.createVirtualDisplay(
                    owner.getWorld(), layerUuid, template.type(),
                    location.getX(), location.getY(), location.getZ());
            Entity entity = handle.bukkitEntity();
            // The backend must return a Display. Anything else throws here and is caught below, so
            // the layer is skipped.
            if (!(entity instanceof Display display)) {
                throw new IllegalStateException("El backend no devolvió una entidad Display para " + template.id());
            }
            display.setInterpolationDuration(0);
            display.setInterpolationDelay(0);
            display.setTeleportDuration(0);
            // A view range of 1.0 is the starting value; templates marked not visible lower it to
            // 0 further down.
            display.setViewRange(1.0F);
            display.setShadowRadius(0F);
            display.setShadowStrength(0F);
            // The Y translation adds the parent's last applied cosmetic offset, so a layer added
            // later lines up with layers already shifted. For example, offsetY 0.5 with a cosmetic
            // offset of 0.25 gives y 0.75. Rotations are given in degrees: 90 becomes π/2. The
            // rotation is applied as the left rotation, and the right rotation stays identity.
            display.setTransformation(new Transformation(
                    new Vector3f((float) template.offsetX(), (float) template.offsetY()
                            + parent.getLastAppliedCosmeticYOffset(), (float) template.offsetZ()),
                    new Quaternionf().rotationXYZ(
                            (float) Math.toRadians(template.rotationX()),
                            (float) Math.toRadians(template.rotationY()),
                            (float) Math.toRadians(template.rotationZ())),
                    new Vector3f(template.scaleX(), template.scaleY(), template.scaleZ()),
                    new Quaternionf()));
            // A negative brightness keeps the default lighting. Otherwise the same value is used
            // for both block light and sky light.
            if (template.brightness() >= 0) {
                display.setBrightness(new Display.Brightness(template.brightness(), template.brightness()));
            }
            display.setGlowing(template.glowing());
            // The glow colour is only set when glowing is on, with white passed as the fallback
            // for parsing.
            if (template.glowing()) {
                display.setGlowColorOverride(ColorUtil.parseColor(template.glowColor(), Color.WHITE));
            }
            // A hidden template is still created and attached; it only gets a view range of 0.
            if (!template.visible()) {
                display.setViewRange(0.0f);
            }
            // The casts rely on the backend having built the entity type that template.type()
            // requested. Any other type keeps only the shared settings above.
            switch (template.type()) {
                case TEXT -> configureTextLayer((TextDisplay) entity, template);
                case ITEM -> configureItemLayer((ItemDisplay) entity, template);
                case BLOCK -> configureBlockLayer((BlockDisplay) entity, template);
                default -> {
                }
            }

            parent.addLayer(new DisplayLayerInstance(template, handle));
        } catch (Exception | LinkageError failure) {
            // Only the failure message is logged, without a stack trace, and the remaining
            // templates continue.
            logger.warning("[AxoDisplay] Se omitió la capa '" + template.id()
                    + "' de " + owner.getName() + ": " + failure.getMessage());
        }
    }

    private void configureTextLayer(TextDisplay display, DisplayLayerTemplate template) {
        display.setTextOpacity((byte) template.opacity());
        // The ARGB value is all zero, giving a fully transparent background behind the text.
        display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        display.setShadowed(template.shadow());
        Color color = ColorUtil.parseColor(template.color(), Color.WHITE);
        // Template lines are joined with newlines. The template colour only fills in where the
        // parsed text sets no colour of its own.
        Component component = TextUtil
                .parse(String.join("\n", template.javaLines()), null)
                .colorIfAbsent(TextColor.color(color.getRed(), color.getGreen(), color.getBlue()));
        TextUtil.setDisplayText(display, component);
    }

    private void configureItemLayer(ItemDisplay display, DisplayLayerTemplate template) {
        Material material = Material.matchMaterial(template.material());
        // An unmatched name that contains '%' is not treated as an error: the item starts out as
        // air.
        if (material == null && template.material().contains("%")) {
            display.setItemStack(new ItemStack(Material.AIR));
            return;
        }
        // Any other unmatched name, or a material that cannot be an item, throws, and createLayer
        // then skips the layer.
        if (material == null || !material.isItem()) {
            throw new IllegalArgumentException("material de ítem inválido: " + template.material());
        }
        display.setItemStack(new ItemStack(material, template.amount()));
    }

    private void configureBlockLayer(BlockDisplay display, DisplayLayerTemplate template) {
        // Any material containing '%' becomes air without being parsed, even if the rest of the
        // name would match a block.
        if (template.material().contains("%")) {
            display.setBlock(Bukkit.createBlockData(Material.AIR));
            return;
        }
        display.setBlock(BlockDataUtil.parse(template.material()));
    }
}
