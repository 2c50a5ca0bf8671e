package org.bralevan.axodisplay.display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.TextColor;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.animation.AnimationManager;
import org.bralevan.axodisplay.condition.PlayerConditionResolver;
import org.bralevan.axodisplay.config.DisplayLayerTemplate;
import org.bralevan.axodisplay.config.GroupTemplate;
import org.bralevan.axodisplay.diagnostics.RuntimeDiagnostics;
import org.bralevan.axodisplay.hook.MiniPlaceholdersHook;
import org.bralevan.axodisplay.model.DisplayLayerInstance;
import org.bralevan.axodisplay.model.DisplaySettings;
import org.bralevan.axodisplay.model.PlayerDisplay;
import org.bralevan.axodisplay.module.PluginModule;
import org.bralevan.axodisplay.packet.DisplayPacketManager;
import org.bralevan.axodisplay.packet.PacketUtils;
import org.bralevan.axodisplay.tracking.TrackingSession;
import org.bralevan.axodisplay.tracking.ViewerTracker;
import org.bralevan.axodisplay.util.BlockDataUtil;
import org.bralevan.axodisplay.util.ColorUtil;
import org.bralevan.axodisplay.util.ConditionUtil;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bralevan.axodisplay.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DisplayUpdater {

    private final AxoDisplayPlugin plugin;
    private final DisplayManager displayManager;
    private final DisplayPacketManager displayPacketManager;
    private final ViewerTracker viewerTracker;
    private final Logger logger;
    private final RuntimeDiagnostics diagnostics;
    private SchedulerUtil.TaskHandle updateTask;
    private int scheduledIntervalTicks;
    private static final Pattern ANIMATION_TOKEN = Pattern.compile("\\{anim:([a-zA-Z0-9_-]+)}");
    private static final Pattern VIEWER_REFERENCE = Pattern.compile(
            "viewer(?:_permission:|_papi:|\\.)[a-zA-Z0-9_.*:-]+");
    private final Map<UUID, TargetRenderState> renderStates = new ConcurrentHashMap<>();

    private static final class TargetRenderState {
        final PlayerDisplay display;
        final RenderCadence main = new RenderCadence();
        final Map<DisplayLayerInstance, RenderCadence> layers = new HashMap<>();
        final Map<DisplayLayerInstance, String> layerTextKeys = new HashMap<>();
        final Map<DisplayLayerInstance, Component> layerComponents = new HashMap<>();
        final Map<UUID, RenderCadence> viewers = new HashMap<>();
        final Map<DisplayLayerInstance, Map<UUID, RenderCadence>> layerViewers = new HashMap<>();
        final ViewerRenderCache<TextRenderKey> sentText = new ViewerRenderCache<>();
        final Map<DisplayLayerInstance, ViewerRenderCache<LayerRenderKey>> sentLayers = new HashMap<>();
        final Map<DisplayLayerInstance, TextAnalysis> layerAnalysis = new HashMap<>();
        TextAnalysis mainAnalysis;
        List<String> apiJava = List.of();
        List<String> apiBedrock = List.of();
        AnimationManager analysisAnimations;
        long animationRevision;
        boolean analysisAnimationsEnabled;
        GroupTemplate group;
        Component mainComponent;
        float cosmeticYOffset;
        volatile long nextDueTick;
        volatile boolean active = true;
        TargetRenderState(PlayerDisplay display) { this.display = display; }

        void retainViewers(Set<UUID> current) {
            viewers.keySet().retainAll(current);
            layerViewers.values().forEach(values -> values.keySet().retainAll(current));
            layers.keySet().retainAll(display.getLayers());
            layerTextKeys.keySet().retainAll(display.getLayers());
            layerComponents.keySet().retainAll(display.getLayers());
            layerViewers.keySet().retainAll(display.getLayers());
            sentText.retain(current);
            sentLayers.values().forEach(cache -> cache.retain(current));
            sentLayers.keySet().retainAll(display.getLayers());
            layerAnalysis.keySet().retainAll(display.getLayers());
        }
    }

    public DisplayUpdater(AxoDisplayPlugin plugin, DisplayManager displayManager,
                          DisplayPacketManager displayPacketManager,
                          ViewerTracker viewerTracker, Logger logger,
                          RuntimeDiagnostics diagnostics) {
        this.plugin = plugin;
        this.displayManager = displayManager;
        this.displayPacketManager = displayPacketManager;
        this.viewerTracker = viewerTracker;
        this.logger = logger;
        this.diagnostics = diagnostics;
    }

    /**
     * Bucle principal: gira a 1 tick; cada pasada avanza las animaciones, reconcilia el
     * tracking y refresca el texto de los objetivos que toca actualizar.
     */
    public void start() {
        stop();
        int ticks = 1;
        scheduledIntervalTicks = ticks;
        updateTask = SchedulerUtil.runGlobalRepeating(plugin, this::tick, ticks, ticks);
    }

    /**
     * Cancela el bucle de actualización y descarta los estados de render guardados.
     */
    public void stop() {
        if (updateTask != null && !updateTask.isCancelled()) {
            updateTask.cancel();
            updateTask = null;
        }
        renderStates.values().forEach(state -> state.active = false);
        renderStates.clear();
        displayManager.getTrackingManager().clearReconcileQueue();
    }

    public void forget(UUID targetUuid) {
        TargetRenderState previous = renderStates.remove(targetUuid);
        if (previous != null) previous.active = false;
    }

    public void tick() {
        if (!displayManager.isRunning()) return;

        plugin.getAnimationManager().incrementTickCounter(scheduledIntervalTicks);

        displayManager.getTrackingManager().reconcileTick(
                plugin.getAnimationManager().getGlobalTickCounter());

        refreshAllText(false);
    }

    public void refreshAllText() {
        refreshAllText(true);
    }

    private void refreshAllText(boolean force) {
        long started = System.nanoTime();
        try {
            refreshAllTextInternal(force);
        } finally {
            diagnostics.recordRefreshPass(System.nanoTime() - started);
        }
    }

    private void refreshAllTextInternal(boolean force) {
        long tick = plugin.getAnimationManager().getGlobalTickCounter();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (viewerTracker.getViewers(player.getUniqueId()).isEmpty()) {
                forget(player.getUniqueId());
                if (!force && tick % plugin.getConfigManager().getUpdateIntervalTicks() != 0) continue;
                diagnostics.recordSkippedUnobservedTarget();
                continue;
            }
            TargetRenderState state = renderStates.get(player.getUniqueId());
            if (!force && state != null && state.nextDueTick > tick) continue;
            SchedulerUtil.executeEntity(plugin, player, () -> updateText(player, force));
        }
    }

    /** Refresca el contenido de texto de todos los viewers de un objetivo. */
    public void updateText(Player player) {
        updateText(player, true);
    }

    private void updateText(Player player, boolean force) {
        long started = System.nanoTime();
        try {
            updateTextInternal(player, force);
        } finally {
            diagnostics.recordTextUpdate(System.nanoTime() - started);
        }
    }

    /**
     * Punto único de contenido, apariencia y metadata de texto de un objetivo. Un frame de
     * animación o una permutación de viewer solo entran al pipeline que cambió.
     */
    private void updateTextInternal(Player player, boolean force) {
        if (player == null || !player.isOnline()) return;

        PlayerDisplay display = displayManager.getDisplay(player);
        if (display == null || !display.isValid()) return;

        if (!display.belongsToWorld(player.getWorld().getUID())) return;

        TargetRenderState state = renderStates.compute(player.getUniqueId(), (uuid, previous) -> {
            if (previous != null && previous.display == display) return previous;
            if (previous != null) previous.active = false;
            return new TargetRenderState(display);
        });
        long currentTick = plugin.getAnimationManager().getGlobalTickCounter();
        if (!force && state.nextDueTick > currentTick) return;
        state.retainViewers(viewerTracker.getViewers(player.getUniqueId()));

        boolean hideOnSneak = plugin.getConfigManager().isHideWhenSneaking() && player.isSneaking();
        boolean isBedrock = plugin.getBedrockHook().isBedrockPlayer(player);
        DisplaySettings settings = isBedrock
                ? plugin.getConfigManager().getBedrockDisplaySettings()
                : plugin.getConfigManager().getJavaDisplaySettings();

        boolean dueContent = force || state.group == null
                || state.main.contentDue(currentTick, plugin.getConfigManager().getUpdateIntervalTicks());
        GroupTemplate group = state.group == null || dueContent
                ? plugin.getGroupManager().getGroupForPlayer(player) : state.group;
        if (state.group != group) {
            force = true;
            state.group = group; state.viewers.clear(); state.layerViewers.clear();
            state.mainAnalysis = null; state.layerAnalysis.clear();
            state.sentText.clear(); state.sentLayers.values().forEach(ViewerRenderCache::clear);
        }
        List<String> apiText = plugin.getApiImplementation() == null
                ? null : plugin.getApiImplementation().getTextOverride(player.getUniqueId(), isBedrock);
        List<String> rawLines = apiText != null ? apiText
                : (isBedrock ? group.bedrockLines() : group.javaLines());
        Map<Integer, String> lineConditions = apiText != null ? Map.of()
                : (isBedrock ? group.bedrockLineConditions() : group.javaLineConditions());
        TextAnalysis analysis = mainAnalysis(state, group,
                apiLines(player.getUniqueId(), false), apiLines(player.getUniqueId(), true));
        Set<String> mainReferences = analysis.references();

        Set<UUID> currentActiveViewers = viewerTracker.getViewers(player.getUniqueId());
        boolean anyBedrockViewer = false;
        boolean anyJavaViewer = false;
        for (UUID viewerUuid : currentActiveViewers) {
            if (plugin.getBedrockHook().isBedrockPlayer(viewerUuid)) anyBedrockViewer = true;
            else anyJavaViewer = true;
            if (anyBedrockViewer && anyJavaViewer) break;
        }
        boolean hasViewerContext = analysis.viewerContext();
        boolean hasPlatformDifferences = apiOverridesDiffer(player.getUniqueId())
                || apiText == null && !group.javaLines().equals(group.bedrockLines())
                || !group.javaLineConditions().equals(group.bedrockLineConditions())
                || !Objects.equals(plugin.getConfigManager().getJavaDisplaySettings(),
                plugin.getConfigManager().getBedrockDisplaySettings());
        boolean platformDivergent = hasPlatformDifferences && (isBedrock ? anyJavaViewer : anyBedrockViewer);
        boolean observerSpecific = hasViewerContext || platformDivergent;
        if (!observerSpecific) state.sentText.clear();

        int contentInterval = plugin.getConfigManager().getUpdateIntervalTicks();
        int animationInterval = analysis.animationInterval();
        RenderCadence.Due mainDue = state.main.begin(currentTick, contentInterval, animationInterval, force);
        // The plate rises by the larger of the ECosmetics offset and the worn item's height.
        if (mainDue.content()) state.cosmeticYOffset = Math.max(plugin.isModuleEnabled(PluginModule.ECOSMETICS)
                ? plugin.getECosmeticsHook().getAdditionalYOffset(player) : 0.0f,
                plugin.getCosmeticHeightHook().offset(player));
        float cosmeticYOffset = state.cosmeticYOffset;
        boolean cosmeticOffsetChanged = Float.compare(display.getLastAppliedCosmeticYOffset(), cosmeticYOffset) != 0;
        state.nextDueTick = state.main.nextTick(contentInterval, animationInterval);
        Function<String, Object> conditionResolver =
            state.main.resolver(new PlayerConditionResolver(plugin, player));
        updateConfiguredLayers(player, display, group, isBedrock, hideOnSneak, cosmeticYOffset,
                cosmeticOffsetChanged, state, force, anyJavaViewer, anyBedrockViewer);
        if (!mainDue.any() && !cosmeticOffsetChanged) return;
        boolean groupVisible = ConditionUtil.evaluateExpression(group.condition(), conditionResolver);            

        boolean voicePlaceholderConfigured = rawLines.stream().anyMatch(line ->
                line != null && (line.contains("%axodisplay_voice%")
                        || line.contains("%axodisplay_voice_icon%")));
        String speakingIcon = "";
        if (plugin.isModuleEnabled(PluginModule.SIMPLE_VOICE_CHAT)
                && plugin.getSimpleVoiceChatHook() != null) {
            speakingIcon = plugin.getSimpleVoiceChatHook().getSpeakingIcon(player.getUniqueId());
        }

        StringBuilder cacheBuilder = new StringBuilder();
        cacheBuilder.append(group.backgroundColor()).append('|').append(hideOnSneak).append('|');
        List<String> parsedStringLines = new ArrayList<>(rawLines.size());

        if (!hideOnSneak && groupVisible) {
            for (int lineIndex = 0; lineIndex < rawLines.size(); lineIndex++) {
                String rawLine = rawLines.get(lineIndex);
                String lineCondition = lineConditions.get(lineIndex);
                if (lineCondition != null
                        && !ConditionUtil.evaluateExpression(lineCondition, conditionResolver)) continue;

                String animated = plugin.isModuleEnabled(PluginModule.ANIMATIONS)
                        ? plugin.getAnimationManager().parseAnimations(rawLine,
                                expression -> ConditionUtil.evaluateExpression(expression, conditionResolver))
                        : plugin.getAnimationManager().parseStaticFrame(rawLine);
                String parsed = state.main.parse(animated,
                        value -> plugin.getPlaceholderHook().parse(player, value));
                String conditional = ConditionUtil.processConditionalTags(parsed, conditionResolver);
                if (shouldIncludeLine(rawLine, conditional)) parsedStringLines.add(conditional);
            }
        }

        if (!voicePlaceholderConfigured && !speakingIcon.isBlank() && !parsedStringLines.isEmpty()) {
            parsedStringLines.set(0, parsedStringLines.getFirst() + ' ' + speakingIcon);
        }

        for (String parsedLine : parsedStringLines) cacheBuilder.append(parsedLine).append('\n');

        String renderedText = cacheBuilder.toString();
        boolean textChanged = !plugin.getConfigManager().isCacheUnchangedText()
                || mainDue.content() && MiniPlaceholdersHook.isAvailable()
                || !Objects.equals(display.getLastRenderedText(), renderedText);
        if (!textChanged && !observerSpecific && !cosmeticOffsetChanged) return;
        if (textChanged) display.setLastRenderedText(renderedText);

        Component mainComponent = state.mainComponent;
        if (textChanged || mainComponent == null) {
            mainComponent = parseComponents(parsedStringLines, player, state.main);
        }

        TextDisplay bukkitDisplay = display.getBukkitDisplay();
        Location displayLocation = player.getLocation();
        if (display.updatePosition(displayLocation.getX(), displayLocation.getY(), displayLocation.getZ())) {
            PacketUtils.setVirtualDisplayPosition(display.getNativeHandle(),
                    displayLocation.getX(), displayLocation.getY(), displayLocation.getZ());
        }

        Color defaultTransparent = Color.fromARGB(0, 0, 0, 0);
        Color bgColor = group.backgroundColor() == null || group.backgroundColor().trim().isEmpty()
            ? Objects.requireNonNullElse(settings.backgroundColor(), defaultTransparent)
            : ColorUtil.parseColor(group.backgroundColor(), defaultTransparent);

        boolean appearanceChanged = display.getLastAppliedSettings() != settings
                || cosmeticOffsetChanged
                || !Objects.equals(display.getLastAppliedBackgroundColor(), bgColor);
        if (appearanceChanged) {
            display.setLastAppliedSettings(settings);
            display.setLastAppliedBackgroundColor(bgColor);
            display.setLastAppliedCosmeticYOffset(cosmeticYOffset);
            bukkitDisplay.setBackgroundColor(bgColor);
            bukkitDisplay.setSeeThrough(settings.seeThrough());
            bukkitDisplay.setBillboard(settings.billboard());
            bukkitDisplay.setShadowed(settings.textShadow());
            bukkitDisplay.setLineWidth(settings.lineWidth());
            bukkitDisplay.setViewRange(settings.viewRange());
            bukkitDisplay.setTransformation(
                    settings.withAdditionalYOffset(cosmeticYOffset).transformation());
        }

        boolean componentChanged = !Objects.equals(state.mainComponent, mainComponent);
        if (componentChanged) {
            state.mainComponent = mainComponent;
            TextUtil.setDisplayText(bukkitDisplay, mainComponent);
        }

        if (observerSpecific) {
            updateObserverSpecificText(player, display, group, rawLines, lineConditions,
                    hideOnSneak, speakingIcon, voicePlaceholderConfigured, mainComponent, state,
                    force, contentInterval, animationInterval, mainReferences);
            return;
        }
        if (!componentChanged && !appearanceChanged) return;

        // Sin contenido por observador: el mismo paquete de metadata vale para todos los viewers.
        Set<UUID> viewers = viewerTracker.getViewers(player.getUniqueId());
        if (viewers.isEmpty()) return;
        Object metadataPacket = displayPacketManager.createMetadataPacket(display);
        if (metadataPacket == null) return;
        UUID targetUuid = player.getUniqueId();

        for (UUID viewerUuid : viewers) {
            Player viewer = Bukkit.getPlayer(viewerUuid);
            if (viewer == null) continue;
            SchedulerUtil.executeEntity(plugin, viewer, () -> {
                if (display.isValid() && displayManager.getDisplay(targetUuid) == display
                        && viewerTracker.isViewing(viewerUuid, targetUuid)) {
                    displayPacketManager.sendPrepared(viewer, metadataPacket);
                }
            });
        }
    }

    private void updateConfiguredLayers(Player player, PlayerDisplay display, GroupTemplate group,
                                        boolean bedrock, boolean hideOnSneak, float cosmeticYOffset,
                                        boolean cosmeticOffsetChanged,
                                        TargetRenderState state, boolean force, boolean anyJavaViewer,
                                        boolean anyBedrockViewer) {
        boolean visibilityChanged = false;
        long currentTick = plugin.getAnimationManager().getGlobalTickCounter();
        for (DisplayLayerInstance layer : display.getLayers()) {
            DisplayLayerTemplate template = layer.template();
            TextAnalysis analysis = state.layerAnalysis.computeIfAbsent(layer,
                    ignored -> layerAnalysis(group, template));
            int animationInterval = analysis.animationInterval();
            RenderCadence cadence = state.layers.computeIfAbsent(layer, ignored -> new RenderCadence());
            RenderCadence.Due due = cadence.begin(currentTick, template.updateIntervalTicks(),
                    animationInterval, force);
            state.nextDueTick = Math.min(state.nextDueTick,
                    cadence.nextTick(template.updateIntervalTicks(), animationInterval));
            if (!due.any() && !cosmeticOffsetChanged) continue;
            Function<String, Object> layerResolver =
                    cadence.resolver(new PlayerConditionResolver(plugin, player));
            boolean groupVisible = group.condition().isBlank()
                    || ConditionUtil.usesViewerContext(group.condition())
                    || ConditionUtil.evaluateExpression(group.condition(), layerResolver);
            long animationTick = layer.animationElapsedTick(currentTick);
            AnimationManager.Sample animation = plugin.isModuleEnabled(PluginModule.ANIMATIONS)
                    ? plugin.getAnimationManager().sample(template.animation(), animationTick,
                            expression -> ConditionUtil.evaluateExpression(expression, layerResolver))
                    : AnimationManager.Sample.IDENTITY;
            boolean animationChanged = applyLayerAnimation(layer, animation, cosmeticYOffset);

            List<String> rawLines = bedrock ? template.bedrockLines() : template.javaLines();
            Map<Integer, String> lineConditions = bedrock
                    ? template.bedrockLineConditions() : template.javaLineConditions();
            Set<String> layerReferences = analysis.references();
            boolean hasViewerContext = analysis.viewerContext();
            boolean hasPlatformDifferences = !template.javaLines().equals(template.bedrockLines())
                    || !template.javaLineConditions().equals(template.bedrockLineConditions());
            boolean observerSpecific = hasViewerContext
                    || hasPlatformDifferences && (bedrock ? anyJavaViewer : anyBedrockViewer);
            if (!observerSpecific) {
                ViewerRenderCache<LayerRenderKey> previous = state.sentLayers.remove(layer);
                if (previous != null) previous.clear();
            }
            boolean conditionVisible = template.condition().isBlank()
                    || ConditionUtil.usesViewerContext(template.condition())
                    || ConditionUtil.evaluateExpression(template.condition(), layerResolver);
            boolean visible = layer.requestedVisible() && conditionVisible
                    && groupVisible && !hideOnSneak;
            if (layer.visible() != visible) {
                layer.setVisible(visible);
                ((Display) layer.handle().bukkitEntity()).setViewRange(visible ? 1.0f : 0.0f);
                visibilityChanged = true;
            }

            boolean materialChanged = false;
            if (template.type() == DisplayLayerTemplate.Type.ITEM) {
                ItemDisplay itemDisplay = (ItemDisplay) layer.handle().bukkitEntity();
                String parsedMaterial = cadence.parse(template.material(),
                        value -> plugin.getPlaceholderHook().parse(player, value)).trim();
                Material material = Material.matchMaterial(parsedMaterial);
                if (material != null && material.isItem()) {
                    clearInvalidLayerContent(layer);
                    if (itemDisplay.getItemStack().getType() != material
                            || itemDisplay.getItemStack().getAmount() != template.amount()) {
                        itemDisplay.setItemStack(new ItemStack(material, template.amount()));
                        materialChanged = true;
                    }
                } else if ((material == null || !material.isItem())
                        && !template.material().contains("%")) {
                    warnInvalidLayerContent(layer, parsedMaterial);
                }
            } else if (template.type() == DisplayLayerTemplate.Type.BLOCK) {
                BlockDisplay blockDisplay = (BlockDisplay) layer.handle().bukkitEntity();
                String parsedMaterial = cadence.parse(template.material(),
                        value -> plugin.getPlaceholderHook().parse(player, value)).trim();
                try {
                    BlockData blockData = BlockDataUtil.parse(parsedMaterial);
                    BlockData previousBlockData = blockDisplay.getBlock();
                    if (!previousBlockData.equals(blockData)) {
                        blockDisplay.setBlock(blockData);
                        materialChanged = true;
                    }
                    clearInvalidLayerContent(layer);
                } catch (IllegalArgumentException invalidBlockData) {
                    if (!template.material().contains("%")) {
                        warnInvalidLayerContent(layer, parsedMaterial);
                    }
                }
            }
            if (observerSpecific) {
                if (materialChanged) {
                    layer.retainViewerRenders(Set.of());
                    ViewerRenderCache<LayerRenderKey> sent = state.sentLayers.get(layer);
                    if (sent != null) sent.clear();
                }
                updateObserverSpecificLayer(player, display, layer, group, bedrock, hideOnSneak,
                        state, force, animationInterval, cosmeticYOffset, layerReferences);
                continue;
            }
            if (template.type() == DisplayLayerTemplate.Type.TEXT) {
                TextDisplay textDisplay = (TextDisplay) layer.handle().bukkitEntity();
                List<String> lines = new ArrayList<>(rawLines.size());
                for (int index = 0; index < rawLines.size(); index++) {
                    String raw = rawLines.get(index);
                    String lineCondition = lineConditions.get(index);
                    if (lineCondition != null
                            && !ConditionUtil.evaluateExpression(lineCondition, layerResolver)) continue;
                    String animated = parseLayerLine(template.animation(), raw, animationTick,
                            expression -> ConditionUtil.evaluateExpression(expression, layerResolver));
                    String parsed = cadence.parse(animated,
                            value -> plugin.getPlaceholderHook().parse(player, value));
                    parsed = ConditionUtil.processConditionalTags(parsed, layerResolver);
                    if (shouldIncludeLine(raw, parsed)) lines.add(parsed);
                }
                String rendered = String.join("\n", lines);
                String textKey = textAnimationKey(rendered, template.color(), animation);
                boolean parseText = !Objects.equals(state.layerTextKeys.get(layer), textKey)
                        || due.content() && MiniPlaceholdersHook.isAvailable();
                boolean contentChanged = false;
                if (parseText) {
                    layer.setLastRenderedContent(rendered);
                    state.layerTextKeys.put(layer, textKey);
                    String animatedText = applyTextAnimation(rendered, animation);
                    Color layerColor = ColorUtil.parseColor(
                            animation.color() == null ? template.color() : animation.color(), Color.WHITE);
                    Component layerComponent = cadence.component(animatedText,
                            MiniPlaceholdersHook.isAvailable(),
                            value -> TextUtil.parse(value, player, cadence::miniResolver))
                            .colorIfAbsent(TextColor.color(
                                    layerColor.getRed(), layerColor.getGreen(), layerColor.getBlue()));
                    contentChanged = !Objects.equals(state.layerComponents.put(layer, layerComponent),
                            layerComponent);
                    if (contentChanged) TextUtil.setDisplayText(textDisplay, layerComponent);
                }
                if (!contentChanged && !animationChanged) continue;
                sendLayerMetadata(player, layer);
                continue;
            }
            if (!materialChanged && !animationChanged) continue;
            sendLayerMetadata(player, layer);
        }
        if (visibilityChanged)
            displayManager.getTrackingManager().syncVisibleLayers(player, display);
    }

    static boolean applyLayerAnimation(
        DisplayLayerInstance layer,
        AnimationManager.Sample animation,
        float cosmeticYOffset
    ) {
        String signature = animation.signature() + "|" + cosmeticYOffset;
        if (!layer.updateAnimationSignature(signature)) return false;

        DisplayLayerTemplate template = layer.template();
        Display display = (Display) layer.handle().bukkitEntity();
        String transformSignature = cosmeticYOffset + ","
                + animation.moveX() + "," + animation.moveY() + "," + animation.moveZ() + ","
                + animation.rotateX() + "," + animation.rotateY() + "," + animation.rotateZ() + ","
                + animation.scaleX() + "," + animation.scaleY() + "," + animation.scaleZ();
        boolean changed = false;
        if (!Objects.equals(layer.lastTransformSignature(), transformSignature)) {
            layer.setLastTransformSignature(transformSignature);
            display.setTransformation(new Transformation(
                    new Vector3f((float) (template.offsetX() + animation.moveX()),
                            (float) (template.offsetY() + animation.moveY() + cosmeticYOffset),
                            (float) (template.offsetZ() + animation.moveZ())),
                    new Quaternionf().rotationXYZ(
                            (float) Math.toRadians(template.rotationX() + animation.rotateX()),
                            (float) Math.toRadians(template.rotationY() + animation.rotateY()),
                            (float) Math.toRadians(template.rotationZ() + animation.rotateZ())),
                    new Vector3f((float) (template.scaleX() * animation.scaleX()),
                            (float) (template.scaleY() * animation.scaleY()),
                            (float) (template.scaleZ() * animation.scaleZ())),
                    new Quaternionf()));
            changed = true;
        }
        int brightness = animation.brightness() >= 0 ? animation.brightness() : template.brightness();
        if (layer.lastAnimatedBrightness() != brightness) {
            layer.setLastAnimatedBrightness(brightness);
            display.setBrightness(brightness >= 0
                    ? new Display.Brightness(brightness, brightness) : null);
            changed = true;
        }
        if (display instanceof TextDisplay textDisplay) {
            int opacity = template.opacity() * animation.opacity() / 255;
            if (layer.lastAnimatedOpacity() != opacity) {
                layer.setLastAnimatedOpacity(opacity);
                textDisplay.setTextOpacity((byte) opacity);
                changed = true;
            }
        }
        return changed;
    }

    private String applyTextAnimation(String rendered, AnimationManager.Sample animation) {
        if (animation.rainbow()) {
            return "<rainbow:" + animation.rainbowPhase() + ">" + rendered + "</rainbow>";
        }
        if (animation.gradientEnd() != null) {
            String start = animation.color() == null ? "#FF0000" : animation.color();
            return "<gradient:" + start + ":" + animation.gradientEnd() + ">"
                    + rendered + "</gradient>";
        }
        return rendered;
    }

    static String textAnimationKey(String text, String fallbackColor,
            AnimationManager.Sample animation) {
        return text + '\u0000' + (animation.color() == null ? fallbackColor : animation.color())
                + '|' + animation.gradientEnd() + '|' + animation.rainbow() + '|'
                + animation.rainbowPhase();
    }

    static String metadataAnimationKey(DisplayLayerTemplate template,
            AnimationManager.Sample animation, float cosmeticYOffset) {
        if (template.type() == DisplayLayerTemplate.Type.TEXT) {
            return animation.signature() + "|" + cosmeticYOffset;
        }
        return cosmeticYOffset + "|" + animation.moveX() + "," + animation.moveY() + ","
                + animation.moveZ() + "," + animation.rotateX() + "," + animation.rotateY() + ","
                + animation.rotateZ() + "," + animation.scaleX() + "," + animation.scaleY() + ","
                + animation.scaleZ() + "|"
                + (animation.brightness() < 0 ? template.brightness() : animation.brightness());
    }

    private void warnInvalidLayerContent(DisplayLayerInstance layer, String value) {
        String marker = "!invalid:" + value;
        if (!Objects.equals(layer.lastRenderedContent(), marker)) {
            layer.setLastRenderedContent(marker);
            logger.warning("[AxoDisplay] Contenido inválido para la capa '"
                    + layer.template().id() + "': " + value);
        }
    }

    private void clearInvalidLayerContent(DisplayLayerInstance layer) {
        String last = layer.lastRenderedContent();
        if (last != null && last.startsWith("!invalid:")) layer.setLastRenderedContent(null);
    }

    private void updateObserverSpecificLayer(Player target, PlayerDisplay display,
                                             DisplayLayerInstance layer,
                                             GroupTemplate group, boolean bedrock,
                                             boolean hideOnSneak, TargetRenderState state,
                                             boolean force, int animationInterval,
                                             float cosmeticYOffset, Set<String> references) {
        Set<UUID> viewers = Set.copyOf(viewerTracker.getViewers(target.getUniqueId()));
        layer.retainViewerRenders(viewers);
        if (viewers.isEmpty()) return;
        DisplayLayerTemplate template = layer.template();
        UUID targetUuid = target.getUniqueId();
        Display bukkitDisplay = (Display) layer.handle().bukkitEntity();
        long currentTick = plugin.getAnimationManager().getGlobalTickCounter();
        for (UUID viewerUuid : viewers) {
            Player viewer = Bukkit.getPlayer(viewerUuid);
            if (viewer == null) continue;
            boolean bedrockViewer = plugin.getBedrockHook().isBedrockPlayer(viewerUuid);
            List<String> lines = bedrockViewer ? template.bedrockLines() : template.javaLines();
            Map<Integer, String> lineConditions = bedrockViewer
                    ? template.bedrockLineConditions() : template.javaLineConditions();
            RenderCadence cadence = state.layerViewers
                    .computeIfAbsent(layer, ignored -> new HashMap<>())
                    .computeIfAbsent(viewerUuid, ignored -> new RenderCadence());
            RenderCadence.Due due = cadence.begin(currentTick, template.updateIntervalTicks(),
                    animationInterval, force);
            withViewerSnapshot(target, viewer, state, cadence, references, due.content(), () -> {
            Function<String, Object> layerResolver= cadence.resolver(
                new PlayerConditionResolver(plugin, target, cadence.viewerValues()));
            boolean visible = layer.requestedVisible() && !hideOnSneak
                    && ConditionUtil.evaluateExpression(group.condition(), layerResolver)
                    && ConditionUtil.evaluateExpression(template.condition(), layerResolver);
            long animationTick = layer.animationElapsedTick(
                    plugin.getAnimationManager().getGlobalTickCounter());
                AnimationManager.Sample animation = plugin.isModuleEnabled(PluginModule.ANIMATIONS)
                        ? plugin.getAnimationManager().sample(template.animation(), animationTick,
                        expression -> ConditionUtil.evaluateExpression(expression, layerResolver))
                        : AnimationManager.Sample.IDENTITY;
                String rendered = "";
                if (template.type() == DisplayLayerTemplate.Type.TEXT) {
                    List<String> renderedLines = new ArrayList<>(lines.size());
                    for (int index = 0; index < lines.size(); index++) {
                        String condition = lineConditions.get(index);
                        if (condition != null
                                && !ConditionUtil.evaluateExpression(condition, layerResolver)) continue;
                        String raw = lines.get(index);
                        String animated = parseLayerLine(template.animation(), raw, animationTick,
                                expression -> ConditionUtil.evaluateExpression(expression, layerResolver));
                        String parsed = cadence.parse(animated,
                                value -> plugin.getPlaceholderHook().parse(target, value));
                        parsed = ConditionUtil.processConditionalTags(parsed, layerResolver);
                        if (shouldIncludeLine(raw, parsed)) renderedLines.add(parsed);
                    }
                    rendered = String.join("\n", renderedLines);
                }
                Component viewerComponent = Component.empty();
                if (bukkitDisplay instanceof TextDisplay) {
                    Color color = ColorUtil.parseColor(
                            animation.color() == null ? template.color() : animation.color(),
                            Color.WHITE);
                    viewerComponent = cadence.component(applyTextAnimation(rendered, animation),
                            MiniPlaceholdersHook.isAvailable(),
                            value -> TextUtil.parse(value, target, cadence::miniResolver))
                            .colorIfAbsent(TextColor.color(
                                    color.getRed(), color.getGreen(), color.getBlue()));
                }
                LayerRenderKey key = new LayerRenderKey(visible, viewerComponent,
                        metadataAnimationKey(template, animation, cosmeticYOffset));
                ViewerRenderCache<LayerRenderKey> sent = state.sentLayers.computeIfAbsent(layer,
                        ignored -> new ViewerRenderCache<>());
            Component component = viewerComponent;
            PreparedRender<LayerRenderKey> render = new PreparedRender<>(key, () -> {
                Transformation restoreTransform = bukkitDisplay.getTransformation();
                Display.Brightness restoreBrightness = bukkitDisplay.getBrightness();
                int restoreOpacity = layer.lastAnimatedOpacity();
                int restoreAnimatedBrightness = layer.lastAnimatedBrightness();
                String restoreAnimation = layer.lastAnimationSignature();
                String restoreTransformSignature = layer.lastTransformSignature();
                Component restoreText = state.layerComponents.getOrDefault(layer, Component.empty());
                try {
                    applyLayerAnimation(layer, animation, cosmeticYOffset);
                    bukkitDisplay.setViewRange(visible ? 1.0f : 0.0f);
                    if (bukkitDisplay instanceof TextDisplay textDisplay) {
                        TextUtil.setDisplayText(textDisplay, component);
                    }
                    return displayPacketManager.createMetadataPacket(layer.handle());
                } finally {
                    bukkitDisplay.setViewRange(layer.visible() ? 1.0f : 0.0f);
                    bukkitDisplay.setTransformation(restoreTransform);
                    bukkitDisplay.setBrightness(restoreBrightness);
                    layer.setLastAnimationSignature(restoreAnimation);
                    layer.setLastTransformSignature(restoreTransformSignature);
                    layer.setLastAnimatedBrightness(restoreAnimatedBrightness);
                    layer.setLastAnimatedOpacity(restoreOpacity);
                    if (bukkitDisplay instanceof TextDisplay textDisplay) {
                        textDisplay.setTextOpacity((byte) restoreOpacity);
                        TextUtil.setDisplayText(textDisplay, restoreText);
                    }
                }
            });
            sendObserverMetadata(target, viewer, state, sent, render, layer);
            });
        }
    }

    private void withViewerSnapshot(Player target, Player viewer, TargetRenderState state,
                                    RenderCadence cadence, Set<String> references, boolean refresh,
                                    Runnable render) {
        UUID viewerUuid = viewer.getUniqueId();
        UUID targetUuid = target.getUniqueId();
        if (!refresh) {
            if (state.active && state.display.isValid()
                    && viewerTracker.isViewing(viewerUuid, targetUuid)) {
                measureObserverRender(() -> { render.run(); return null; });
            }
            return;
        }
        long revision = cadence.revision();
        SchedulerUtil.executeEntity(plugin, viewer, () -> {
            Map<String, Object> values = PlayerConditionResolver.captureViewerValues(
                    plugin, viewer, references);
            SchedulerUtil.executeEntity(plugin, target, () -> {
                if (!state.active || !state.display.isValid() || revision != cadence.revision()
                        || !state.display.belongsToWorld(target.getWorld().getUID())
                        || !viewerTracker.isViewing(viewerUuid, targetUuid)) return;
                cadence.viewerValues(values);
                measureObserverRender(() -> { render.run(); return null; });
            });
        });
    }

    private void sendLayerMetadata(Player target, DisplayLayerInstance layer) {
        Set<UUID> viewers = Set.copyOf(viewerTracker.getViewers(target.getUniqueId()));
        if (viewers.isEmpty()) return;
        Object metadata = displayPacketManager.createMetadataPacket(layer.handle());
        if (metadata == null) return;
        UUID targetUuid = target.getUniqueId();
        for (UUID viewerUuid : viewers) {
            Player viewer = Bukkit.getPlayer(viewerUuid);
            if (viewer == null) continue;
            SchedulerUtil.executeEntity(plugin, viewer, () -> {
                TrackingSession session = viewerTracker.getSession(viewerUuid, targetUuid);
                if (viewerTracker.isViewing(viewerUuid, targetUuid) && layer.visible()
                        && session != null && Arrays.stream(session.getDisplayEntityIds())
                        .anyMatch(id -> id == layer.handle().entityId())) {
                    displayPacketManager.sendPrepared(viewer, metadata);
                }
            });
        }
    }

    private String parseLayerLine(String animationName, String rawLine, long animationTick,
                                  Predicate<String> condition) {
        String line = rawLine == null ? "" : rawLine;
        if (animationName != null && !animationName.isBlank()
                && line.contains("{layer_animation}")) {
            String frame = plugin.getAnimationManager().resolveLayerFrame(animationName, animationTick,
                    !plugin.isModuleEnabled(PluginModule.ANIMATIONS), condition);
            line = line.replace("{layer_animation}", frame);
        }
        return plugin.isModuleEnabled(PluginModule.ANIMATIONS)
                ? plugin.getAnimationManager().parseAnimations(line, condition)
                : plugin.getAnimationManager().parseStaticFrame(line);
    }

    private record TextRenderKey(Component text, DisplaySettings settings, Color background,
                                 float cosmeticYOffset) {
    }

    private record LayerRenderKey(boolean visible, Component text, String animation) {
    }

    /** Mide el tiempo de construcción de un render por observador. */
    private <T> T measureObserverRender(Supplier<T> render) {
        long started = System.nanoTime();
        try {
            return render.get();
        } finally {
            diagnostics.recordObserverRender(System.nanoTime() - started);
        }
    }

    private Component parseComponents(List<String> lines, Player target, RenderCadence cadence) {
        boolean dynamicTags = MiniPlaceholdersHook.isAvailable();
        List<Component> components = new ArrayList<>(lines.size());
        for (String line : lines) {
            components.add(cadence.component(line, dynamicTags,
                    value -> TextUtil.parse(value, target, cadence::miniResolver)));
        }
        return joinLines(components);
    }

    private <K> void sendObserverMetadata(Player target, Player viewer, TargetRenderState state,
                                          ViewerRenderCache<K> cache,
                                          PreparedRender<K> render) {
        sendObserverMetadata(target, viewer, state, cache, render, null);
    }

    private <K> void sendObserverMetadata(Player target, Player viewer, TargetRenderState state,
                                          ViewerRenderCache<K> cache,
                                          PreparedRender<K> render,
                                          DisplayLayerInstance layer) {
        UUID viewerUuid = viewer.getUniqueId();
        UUID targetUuid = target.getUniqueId();
        TrackingSession session = viewerTracker.getSession(viewerUuid, targetUuid);
        if (session == null) return;
        if (cache.unchanged(viewerUuid, session, render.key())) return;
        Object metadata = render.packet();
        if (metadata == null) return;
        SchedulerUtil.executeEntity(plugin, viewer, () -> {
            if (state.active && state.display.isValid()
                    && displayManager.getDisplay(targetUuid) == state.display
                    && viewerTracker.isViewing(viewerUuid, targetUuid)
                    && viewerTracker.getSession(viewerUuid, targetUuid) == session
                    && cache.isDesired(viewerUuid, session, render.key())
                    && (layer == null
                    || state.display.getLayer(layer.template().id()) == layer
                    && Arrays.stream(session.getDisplayEntityIds())
                    .anyMatch(id -> id == layer.handle().entityId()))
                    && displayPacketManager.sendPrepared(viewer, metadata)) {
                cache.delivered(viewerUuid, session, render.key());
            }
        });
    }

    private void updateObserverSpecificText(
        Player target, PlayerDisplay display, GroupTemplate group,
        List<String> rawLines, Map<Integer, String> lineConditions,
        boolean hideOnSneak, String speakingIcon,
        boolean voicePlaceholderConfigured, Component restoreText, TargetRenderState state,
        boolean force, int contentInterval, int animationInterval, Set<String> references
    ) {
        Set<UUID> viewers = Set.copyOf(viewerTracker.getViewers(target.getUniqueId()));
        display.retainViewerRenders(viewers);
        if (viewers.isEmpty()) return;
        Function<String, Object> targetResolver = state.main.resolver(
                new PlayerConditionResolver(plugin, target));
        boolean groupVisibleForTarget =
            !ConditionUtil.usesViewerContext(group.condition())
            && ConditionUtil.evaluateExpression(group.condition(), targetResolver);

        UUID targetUuid = target.getUniqueId();
        PreparedRender<TextRenderKey> javaResult = null;
        PreparedRender<TextRenderKey> bedrockResult = null;
        boolean computedJava = false;
        boolean computedBedrock = false;
        for (UUID viewerUuid : viewers) {
            Player viewer = Bukkit.getPlayer(viewerUuid);
            if (viewer == null) continue;
            boolean bedrockViewer = plugin.getBedrockHook().isBedrockPlayer(viewerUuid);
            if (!usesViewerReferences(references)) {
                PreparedRender<TextRenderKey> result;
                if (bedrockViewer) {
                    if (!computedBedrock) {
                        computedBedrock = true;
                        bedrockResult = measureObserverRender(() -> computeObserverRender(target,
                        display, group, hideOnSneak, speakingIcon, state.main,
                        restoreText, true));
                    }
                    result = bedrockResult;
                } else {
                    if (!computedJava) {
                        computedJava = true;
                        javaResult = measureObserverRender(() -> computeObserverRender(target,
                        display, group, hideOnSneak, speakingIcon, state.main,
                        restoreText, false));
                    }
                    result = javaResult;
                }
                if (result != null) {
                    sendObserverMetadata(target, viewer, state, state.sentText, result);
                }
                continue;
            }
            List<String> apiText = plugin.getApiImplementation() == null
                    ? null : plugin.getApiImplementation().getTextOverride(
                            targetUuid, bedrockViewer);
            List<String> viewerLines = apiText != null ? apiText
                    : bedrockViewer ? group.bedrockLines() : group.javaLines();
            Map<Integer, String> viewerLineConditions = apiText != null ? Map.of()
                    : bedrockViewer ? group.bedrockLineConditions() : group.javaLineConditions();
            boolean viewerVoicePlaceholderConfigured = viewerLines.stream()
                    .anyMatch(line -> line != null && (line.contains("%axodisplay_voice%")
                            || line.contains("%axodisplay_voice_icon%")));
            RenderCadence cadence = state.viewers.computeIfAbsent(viewerUuid,
                    ignored -> new RenderCadence());
            RenderCadence.Due due = cadence.begin(plugin.getAnimationManager().getGlobalTickCounter(),
                    contentInterval, animationInterval, force);
            withViewerSnapshot(target, viewer, state, cadence, references, due.content(),
                    () -> renderForObserver(target, viewerUuid, display, group, viewerLines,
                            viewerLineConditions, groupVisibleForTarget && !hideOnSneak,
                            speakingIcon, viewerVoicePlaceholderConfigured, cadence, restoreText,
                            bedrockViewer
                                    ? plugin.getConfigManager().getBedrockDisplaySettings()
                                    : plugin.getConfigManager().getJavaDisplaySettings(),
                            viewerBackgroundColor(group, bedrockViewer),
                            display.getLastAppliedSettings(),
                            display.getLastAppliedBackgroundColor(), hideOnSneak, state));
        }
    }

    private PreparedRender<TextRenderKey> computeObserverRender(
        Player target, PlayerDisplay display, GroupTemplate group,
        boolean hideOnSneak, String speakingIcon, RenderCadence cadence,
        Component restoreText, boolean bedrockViewer
    ) {
        UUID targetUuid = target.getUniqueId();
        List<String> apiText = plugin.getApiImplementation() == null
                ? null : plugin.getApiImplementation().getTextOverride(targetUuid, bedrockViewer);
        List<String> rawLines = apiText != null ? apiText
                : bedrockViewer ? group.bedrockLines() : group.javaLines();
        Map<Integer, String> lineConditions = apiText != null ? Map.of()
                : bedrockViewer ? group.bedrockLineConditions() : group.javaLineConditions();
        boolean voicePlaceholderConfigured = rawLines.stream().anyMatch(line -> line != null
                && (line.contains("%axodisplay_voice%")
                || line.contains("%axodisplay_voice_icon%")));
        DisplaySettings viewerSettings = bedrockViewer
                ? plugin.getConfigManager().getBedrockDisplaySettings()
                : plugin.getConfigManager().getJavaDisplaySettings();
        Color viewerBackgroundColor = viewerBackgroundColor(group, bedrockViewer);
        Function<String, Object> resolver = cadence.resolver(new PlayerConditionResolver(plugin, target));
        boolean groupVisible = !hideOnSneak && ConditionUtil.evaluateExpression(group.condition(), resolver);
        List<String> animatedLines = new ArrayList<>(rawLines.size());
        for (String rawLine : rawLines) {
            animatedLines.add(plugin.isModuleEnabled(PluginModule.ANIMATIONS)
                    ? plugin.getAnimationManager().parseAnimations(rawLine,
                            expression -> ConditionUtil.evaluateExpression(expression, resolver))
                    : plugin.getAnimationManager().parseStaticFrame(rawLine));
        }
        List<String> renderedLines = new ArrayList<>(animatedLines.size());
        if (groupVisible) {
            for (int lineIndex = 0; lineIndex < animatedLines.size(); lineIndex++) {
                String condition = lineConditions.get(lineIndex);
                if (condition != null && !ConditionUtil.evaluateExpression(condition, resolver)) continue;
                String parsed = cadence.parse(animatedLines.get(lineIndex),
                        value -> plugin.getPlaceholderHook().parse(target, value));
                parsed = ConditionUtil.processConditionalTags(parsed, resolver);
                if (shouldIncludeLine(animatedLines.get(lineIndex), parsed)) {
                    renderedLines.add(parsed);
                }
            }
        }
        if (!voicePlaceholderConfigured && !speakingIcon.isBlank() && !renderedLines.isEmpty()) {
            renderedLines.set(0, renderedLines.getFirst() + ' ' + speakingIcon);
        }
        Component viewerComponent = parseComponents(renderedLines, target, cadence);
        float cosmeticYOffset = display.getLastAppliedCosmeticYOffset();
        TextRenderKey key = new TextRenderKey(viewerComponent, viewerSettings,
                viewerBackgroundColor, cosmeticYOffset);
        return new PreparedRender<>(key, () -> displayPacketManager.createMetadataPacket(
                display, viewerComponent, restoreText,
                viewerSettings.withAdditionalYOffset(cosmeticYOffset), viewerBackgroundColor,
                display.getLastAppliedSettings() == null ? null
                        : display.getLastAppliedSettings().withAdditionalYOffset(cosmeticYOffset),
                display.getLastAppliedBackgroundColor()));
    }

    private void renderForObserver(
        Player target, UUID viewerUuid, PlayerDisplay display, GroupTemplate group,
        List<String> rawLines, Map<Integer, String> lineConditions,
        boolean groupVisibleForTarget, String speakingIcon, boolean voicePlaceholderConfigured,
        RenderCadence cadence, Component restoreText, DisplaySettings viewerSettings,
        Color viewerBackgroundColor, DisplaySettings restoreSettings,
        Color restoreBackgroundColor, boolean hideOnSneak, TargetRenderState state
    ) {
        Function<String, Object> resolver = cadence.resolver(new PlayerConditionResolver(
                plugin, target, cadence.viewerValues()));
        boolean groupVisible = groupVisibleForTarget;
        if (ConditionUtil.usesViewerContext(group.condition())) {
            groupVisible = !hideOnSneak && ConditionUtil.evaluateExpression(group.condition(), resolver);
        }
        List<String> animatedLines = new ArrayList<>(rawLines.size());
        for (String rawLine : rawLines) {
            animatedLines.add(plugin.isModuleEnabled(PluginModule.ANIMATIONS)
                    ? plugin.getAnimationManager().parseAnimations(rawLine,
                            expression -> ConditionUtil.evaluateExpression(expression, resolver))
                    : plugin.getAnimationManager().parseStaticFrame(rawLine));
        }
        List<String> renderedLines = new ArrayList<>(animatedLines.size());
        if (groupVisible) {
            for (int lineIndex = 0; lineIndex < animatedLines.size(); lineIndex++) {
                String condition = lineConditions.get(lineIndex);
                if (condition != null && !ConditionUtil.evaluateExpression(condition, resolver)) continue;
                String parsed = cadence.parse(animatedLines.get(lineIndex),
                        value -> plugin.getPlaceholderHook().parse(target, value));
                parsed = ConditionUtil.processConditionalTags(parsed, resolver);
                if (shouldIncludeLine(animatedLines.get(lineIndex), parsed)) {
                    renderedLines.add(parsed);
                }
            }
        }
        if (!voicePlaceholderConfigured && !speakingIcon.isBlank() && !renderedLines.isEmpty()) {
            renderedLines.set(0, renderedLines.getFirst() + ' ' + speakingIcon);
        }
        Component viewerComponent = parseComponents(renderedLines, target, cadence);
        float cosmeticYOffset = display.getLastAppliedCosmeticYOffset();
        TextRenderKey key = new TextRenderKey(viewerComponent, viewerSettings,
                viewerBackgroundColor, cosmeticYOffset);
        PreparedRender<TextRenderKey> render = new PreparedRender<>(key, () ->
                displayPacketManager.createMetadataPacket(
                        display, viewerComponent, restoreText,
                        viewerSettings.withAdditionalYOffset(cosmeticYOffset),
                        viewerBackgroundColor,
                        restoreSettings == null ? null
                                : restoreSettings.withAdditionalYOffset(cosmeticYOffset),
                        restoreBackgroundColor));
        Player viewer = Bukkit.getPlayer(viewerUuid);
        if (viewer == null) return;
        sendObserverMetadata(target, viewer, state, state.sentText, render);
    }

    private Color viewerBackgroundColor(GroupTemplate group, boolean bedrockViewer) {
        Color fallback = bedrockViewer
                ? plugin.getConfigManager().getBedrockDisplaySettings().backgroundColor()
                : plugin.getConfigManager().getJavaDisplaySettings().backgroundColor();
        return group.backgroundColor() == null || group.backgroundColor().trim().isEmpty()
                ? Objects.requireNonNullElse(fallback, Color.fromARGB(0, 0, 0, 0))
                : ColorUtil.parseColor(
                        group.backgroundColor(), Color.fromARGB(0, 0, 0, 0));
    }

    private boolean apiOverridesDiffer(UUID target) {
        return !Objects.equals(apiLines(target, false), apiLines(target, true));
    }

    private List<String> apiLines(UUID target, boolean bedrock) {
        List<String> lines = plugin.getApiImplementation() == null ? null
                : plugin.getApiImplementation().getTextOverride(target, bedrock);
        return lines == null ? List.of() : lines;
    }

    private record TextAnalysis(Set<String> references, int animationInterval,
                                boolean viewerContext) {
    }

    private TextAnalysis mainAnalysis(TargetRenderState state, GroupTemplate group,
                                      List<String> apiJava, List<String> apiBedrock) {
        AnimationManager animations = plugin.getAnimationManager();
        boolean enabled = plugin.isModuleEnabled(PluginModule.ANIMATIONS);
        if (state.analysisAnimations != animations
            || state.animationRevision != animations.getDefinitionRevision()
            || state.analysisAnimationsEnabled != enabled
            || state.mainAnalysis == null || state.group != group) {
            state.mainAnalysis = null;
            state.layerAnalysis.clear();
            state.analysisAnimations = animations;
            state.animationRevision = animations.getDefinitionRevision();
            state.analysisAnimationsEnabled = enabled;
        }
        if (state.mainAnalysis == null || !state.apiJava.equals(apiJava)
                || !state.apiBedrock.equals(apiBedrock)) {
            Set<String> references = conditionReferences(group, null);
            addTextReferences(references, apiJava);
            addTextReferences(references, apiBedrock);
            boolean viewerContext = usesViewerReferences(references)
                    || ConditionUtil.usesViewerContext(group.condition())
                    || group.javaLineConditions().values().stream()
                    .anyMatch(ConditionUtil::usesViewerContext)
                    || group.bedrockLineConditions().values().stream()
                    .anyMatch(ConditionUtil::usesViewerContext);
            state.mainAnalysis = new TextAnalysis(Set.copyOf(references),
                    textAnimationInterval(group.javaLines(), group.bedrockLines(),
                            apiJava, apiBedrock), viewerContext);
            state.apiJava = List.copyOf(apiJava);
            state.apiBedrock = List.copyOf(apiBedrock);
        }
        return state.mainAnalysis;
    }

    private TextAnalysis layerAnalysis(GroupTemplate group, DisplayLayerTemplate layer) {
        Set<String> references = conditionReferences(group, layer);
        boolean viewerContext = usesViewerReferences(references)
                || ConditionUtil.usesViewerContext(group.condition())
                || ConditionUtil.usesViewerContext(layer.condition())
                || layer.javaLineConditions().values().stream()
                .anyMatch(ConditionUtil::usesViewerContext)
                || layer.bedrockLineConditions().values().stream()
                .anyMatch(ConditionUtil::usesViewerContext);
        int interval = textAnimationInterval(layer.javaLines(), layer.bedrockLines());
        if (plugin.isModuleEnabled(PluginModule.ANIMATIONS)) {
            interval = Math.min(interval,
                    plugin.getAnimationManager().getSamplingInterval(layer.animation()));
        }
        return new TextAnalysis(Set.copyOf(references), interval, viewerContext);
    }

    @SafeVarargs
    private final int textAnimationInterval(List<String>... sources) {
        if (!plugin.isModuleEnabled(PluginModule.ANIMATIONS)) return Integer.MAX_VALUE;
        int interval = Integer.MAX_VALUE;
        for (List<String> lines : sources) {
            for (String line : lines) {
                Matcher matcher = ANIMATION_TOKEN.matcher(line);
                while (matcher.find()) {
                    interval = Math.min(interval, plugin.getAnimationManager()
                            .getSamplingInterval(matcher.group(1)));
                }
            }
        }
        return interval;
    }

    private Set<String> conditionReferences(GroupTemplate group, DisplayLayerTemplate layer) {
        Set<String> references = new LinkedHashSet<>(ConditionUtil.referencedValues(group.condition()));
        for (String condition : group.javaLineConditions().values()) {
            references.addAll(ConditionUtil.referencedValues(condition));
        }
        for (String condition : group.bedrockLineConditions().values()) {
            references.addAll(ConditionUtil.referencedValues(condition));
        }
        addTextReferences(references, group.javaLines());
        addTextReferences(references, group.bedrockLines());
        if (layer != null) {
            references.addAll(ConditionUtil.referencedValues(layer.condition()));
            references.addAll(plugin.getAnimationManager().getConditionReferences(layer.animation()));
            for (String condition : layer.javaLineConditions().values()) {
                references.addAll(ConditionUtil.referencedValues(condition));
            }
            for (String condition : layer.bedrockLineConditions().values()) {
                references.addAll(ConditionUtil.referencedValues(condition));
            }
            addTextReferences(references, layer.javaLines());
            addTextReferences(references, layer.bedrockLines());
        }
        return references;
    }

    private void addTextReferences(Set<String> references, List<String> lines) {
        for (String line : lines) {
            Matcher animations = ANIMATION_TOKEN.matcher(line);
            while (animations.find()) {
                references.addAll(plugin.getAnimationManager()
                        .getConditionReferences(animations.group(1)));
            }
            Matcher inlineReferences = VIEWER_REFERENCE.matcher(line);
            while (inlineReferences.find()) references.add(inlineReferences.group());
        }
    }

    private static boolean usesViewerReferences(Set<String> references) {
        return references.stream().anyMatch(key -> key.startsWith("viewer.")
                || key.startsWith("viewer_"));
    }

    // Blank source lines are deliberate spacing; a line that disappears only
    // because its placeholder/animation resolved to empty is not blank source.
    static boolean shouldIncludeLine(String configuredLine, String renderedLine) {
        if (renderedLine == null) return false;
        if (!renderedLine.trim().isEmpty()) return true;
        return configuredLine != null && configuredLine.trim().isEmpty();
    }

    static Component joinLines(List<Component> lines) {
        if (lines == null || lines.isEmpty()) return Component.empty();
        if (lines.size() == 1) return lines.getFirst();
        return Component.join(JoinConfiguration.separator(Component.newline()), lines);
    }
}
