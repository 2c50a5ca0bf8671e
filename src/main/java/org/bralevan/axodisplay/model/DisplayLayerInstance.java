/*
 * Holds the changing runtime state of one virtual display layer, pairing a fixed template and
 * entity handle with caches of what was last sent. Callers compare new content, animation and
 * transform signatures, brightness and opacity against these caches to skip unchanged sends, and
 * isUpdateDue limits how often metadata goes out. Fields are volatile so every thread reads the
 * latest value, and animationElapsedTick is synchronized so the start tick is set only once.
 * Per-viewer render strings live in a concurrent map that callers prune with retainViewerRenders.
 */
package org.bralevan.axodisplay.model;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axodisplay.config.DisplayLayerTemplate;

/**
 * Estado runtime de una capa virtual.
 */
public final class DisplayLayerInstance {

    private final DisplayLayerTemplate template;
    private final VirtualDisplayHandle handle;

    private volatile String lastRenderedContent;
    private volatile boolean visible;
    /** The visibility asked for: the template's until the API changes it; conditions apply on top. */
    private volatile boolean requestedVisible;
    /**
     * Long.MIN_VALUE means nothing has been sent yet, which makes the first isUpdateDue call
     * return true.
     */
    private volatile long lastUpdatedTick = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means the animation clock has not started; the first animationElapsedTick
     * call replaces it with the tick it is given.
     */
    private volatile long animationStartTick = Long.MIN_VALUE;
    private volatile String lastAnimationSignature;
    private volatile String lastTransformSignature;
    /**
     * Both start at Integer.MIN_VALUE, so they read as unset until a setter stores a real animated
     * value.
     */
    private volatile int lastAnimatedBrightness = Integer.MIN_VALUE;
    private volatile int lastAnimatedOpacity = Integer.MIN_VALUE;

    private final Map<UUID, String> lastViewerRender = new ConcurrentHashMap<>();

    public DisplayLayerInstance(final DisplayLayerTemplate template, final VirtualDisplayHandle handle) {
        this.template = Objects.requireNonNull(template, "template");
        this.handle = Objects.requireNonNull(handle, "handle");
        // Both start from the template; visible is later overwritten with the effective state,
        // while requestedVisible keeps the request on its own.
        this.visible = template.visible();
        this.requestedVisible = template.visible();
    }

    public DisplayLayerTemplate template() { return this.template; }
    public VirtualDisplayHandle handle() { return this.handle; }

    public String lastRenderedContent() { return this.lastRenderedContent; }
    public void setLastRenderedContent(final String lastRenderedContent) { this.lastRenderedContent = lastRenderedContent; }
    public String lastAnimationSignature() { return this.lastAnimationSignature; }
    public void setLastAnimationSignature(final String lastAnimationSignature) { this.lastAnimationSignature = lastAnimationSignature; }

    /** Actualiza la firma sólo cuando cambia; devuelve true si hubo cambio. */
    public boolean updateAnimationSignature(final String signature) {
        // Objects.equals treats two nulls as equal, so passing null while the signature is already
        // null reports no change.
        if (Objects.equals(this.lastAnimationSignature, signature)) return false;
        this.lastAnimationSignature = signature;
        return true;
    }

    public String lastTransformSignature() { return this.lastTransformSignature; }
    public void setLastTransformSignature(final String lastTransformSignature) { this.lastTransformSignature = lastTransformSignature; }
    public int lastAnimatedBrightness() { return this.lastAnimatedBrightness; }
    public void setLastAnimatedBrightness(final int lastAnimatedBrightness) { this.lastAnimatedBrightness = lastAnimatedBrightness; }
    public int lastAnimatedOpacity() { return this.lastAnimatedOpacity; }
    public void setLastAnimatedOpacity(final int lastAnimatedOpacity) { this.lastAnimatedOpacity = lastAnimatedOpacity; }

    /** Ticks transcurridos desde la primera consulta de animación de esta layer. */
    public synchronized long animationElapsedTick(final long currentAnimationTick) {
        // Elapsed time counts from the first call, not from construction: a first call at tick 500
        // returns 0, and a later call at tick 520 returns 20.
        if (this.animationStartTick == Long.MIN_VALUE) this.animationStartTick = currentAnimationTick;
        // If the tick drops below the recorded start, the result is clamped to 0 instead of going
        // negative.
        return Math.max(0L, currentAnimationTick - this.animationStartTick);
    }

    public boolean visible() { return this.visible; }
    public void setVisible(final boolean visible) { this.visible = visible; }
    public boolean requestedVisible() { return this.requestedVisible; }
    public void setRequestedVisible(final boolean requestedVisible) { this.requestedVisible = requestedVisible; }

    public String lastViewerRender(final UUID viewerUuid) {
        return this.lastViewerRender.get(viewerUuid);
    }
    public void setLastViewerRender(final UUID viewerUuid, final String rendered) {
        // Null viewer or text is ignored, because ConcurrentHashMap rejects null keys and values.
        if (viewerUuid == null || rendered == null) return;
        this.lastViewerRender.put(viewerUuid, rendered);
    }

    public void retainViewerRenders(final Set<UUID> viewerUuids) {
        // A null or empty set drops every cached render; otherwise only entries for viewers
        // outside the set are removed.
        if (viewerUuids == null || viewerUuids.isEmpty()) this.lastViewerRender.clear();
        else this.lastViewerRender.keySet().retainAll(viewerUuids);
    }

    /**
     * Comprueba si toca enviar metadata de esta layer en este tick.
     * Se usa el menor entre el intervalo de la plantilla y el de la animación.
     */
    public boolean isUpdateDue(final long currentTick) {
        // Passing Integer.MAX_VALUE as the animation interval leaves the template interval as the
        // effective one.
        return isUpdateDue(currentTick, Integer.MAX_VALUE);
    }

    public boolean isUpdateDue(final long currentTick, final int animationIntervalTicks) {
        // The animation interval is raised to at least 1, so a zero or negative value cannot make
        // the layer due twice in the same tick. Example: template 20 and animation 5 give an
        // effective interval of 5.
        final int effectiveInterval = Math.min(this.template.updateIntervalTicks(), Math.max(1, animationIntervalTicks));
        // Due when nothing was sent yet, when the tick went backwards, or when the interval has
        // passed. Example: last 100 and interval 5 gives false at 104, and true at 105.
        if (this.lastUpdatedTick == Long.MIN_VALUE || currentTick < this.lastUpdatedTick
                || currentTick - this.lastUpdatedTick >= effectiveInterval) {
            // A true result records the tick, so a second call in the same tick returns false.
            this.lastUpdatedTick = currentTick;
            return true;
        }
        return false;
    }
}
