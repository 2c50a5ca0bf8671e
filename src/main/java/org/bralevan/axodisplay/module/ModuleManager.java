/*
 * Keeps the set of running modules in line with a configuration predicate by calling per-module
 * enable, disable and reload callbacks. Callbacks are registered first; once start() runs,
 * registration is closed. Each start() or reload() works out the wanted set, then disables
 * unwanted modules in reverse declaration order and enables new ones in declaration order. All
 * changes happen under the instance lock. After every change an immutable snapshot is published,
 * so isEnabled and getActiveModules read it without locking. Failures are gathered as text and
 * cleared at the start of each start() or reload().
 */
package org.bralevan.axodisplay.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reconcilia la configuración del plugin con los recursos activos sin depender de Paper o Bukkit.
 */
public final class ModuleManager {

    /**
     * Callbacks for one module; register swaps any null callback for a no-op, so none of the three
     * is ever null when run.
     */
    private record Lifecycle(Runnable enable, Runnable disable, Runnable reload) {}

    private final Logger logger;
    private final Predicate<PluginModule> configuredEnabled;
    private final Map<PluginModule, Lifecycle> lifecycles = new EnumMap<>(PluginModule.class);
    /**
     * Modules whose enable callback returned normally; changed only from synchronized methods and
     * mirrored into activeSnapshot after each change.
     */
    private final Set<PluginModule> activeModules = EnumSet.noneOf(PluginModule.class);
    /**
     * Volatile and replaced as a whole, so lock-free readers always see a complete immutable set.
     */
    private volatile Set<PluginModule> activeSnapshot = Set.of();
    /**
     * Set by the first start() and never reset, not even by shutdown(), so registration stays
     * closed for the life of the instance.
     */
    private boolean started;
    /**
     * Each entry reads "MODULE_NAME: reason" and is added by enable, disable, reload or the
     * dependency check.
     */
    private final List<String> transitionFailures = new ArrayList<>();

    public ModuleManager(Logger logger, Predicate<PluginModule> configuredEnabled) {
        this.logger = logger;
        this.configuredEnabled = configuredEnabled;
    }

    /**
     * putIfAbsent keeps the first registration, so a second call for the same module throws and
     * changes nothing.
     */
    public synchronized void register(PluginModule module, Runnable enable, Runnable disable, Runnable reload) {
        if (started) {
            throw new IllegalStateException("No se pueden registrar módulos después de iniciar el sistema");
        }
        Lifecycle previous = lifecycles.putIfAbsent(module, new Lifecycle(
                enable == null ? () -> {} : enable,
                disable == null ? () -> {} : disable,
                reload == null ? () -> {} : reload));
        if (previous != null) {
            throw new IllegalStateException("El módulo " + module.name() + " ya fue registrado");
        }
    }

    public synchronized void start() {
        started = true;
        transitionFailures.clear();
        // The first pass enables modules but runs no reload callbacks, because nothing was active
        // before it.
        reconcile(false);
    }

    public synchronized void reload() {
        transitionFailures.clear();
        // Modules active both before and after this pass get their reload callback; modules that
        // are switched on or off only get enable or disable.
        reconcile(true);
    }

    /** Devuelve los módulos que no pudieron activarse, desactivarse o recargarse. */
    public synchronized List<String> getTransitionFailures() {
        // A copy, so later passes cannot change a list the caller already holds.
        return List.copyOf(transitionFailures);
    }

    /**
     * Reverse declaration order tears down dependents before what they depend on, because
     * PluginModule declares dependencies first.
     */
    public synchronized void shutdown() {
        List<PluginModule> reverseOrder = moduleOrder();
        Collections.reverse(reverseOrder);
        for (PluginModule module : reverseOrder) {
            disable(module);
        }
    }

    public boolean isEnabled(PluginModule module) {
        return activeSnapshot.contains(module);
    }

    public Set<PluginModule> getActiveModules() {
        return activeSnapshot;
    }

    private void reconcile(boolean reloadActive) {
        // Taken before any transition so the reload step can tell which modules were already
        // running.
        Set<PluginModule> previouslyActive = activeModules.isEmpty()
                ? EnumSet.noneOf(PluginModule.class)
                : EnumSet.copyOf(activeModules);
        Set<PluginModule> desired = resolveDesiredModules();

        List<PluginModule> reverseOrder = moduleOrder();
        Collections.reverse(reverseOrder);
        // Disabling runs first and in reverse order, so a dependent is stopped before its
        // dependency goes away.
        for (PluginModule module : reverseOrder) {
            if (activeModules.contains(module) && !desired.contains(module)) {
                disable(module);
            }
        }

        // Declaration order enables dependencies earlier in the same pass, so the dependency check
        // below sees them active.
        for (PluginModule module : moduleOrder()) {
            if (desired.contains(module) && !activeModules.contains(module)) {
                // Catches dependencies that were wanted but failed to enable. For example, if
                // DISPLAY's enable throws, every later module that lists DISPLAY is skipped and
                // recorded here.
                if (!activeModules.containsAll(module.dependencies())) {
                    transitionFailures.add(module.name() + ": dependencia no disponible");
                    log(Level.WARNING, "[AxoDisplay] No se activó el módulo "
                            + module.displayName() + " porque una dependencia no pudo iniciarse.", null);
                    continue;
                }
                enable(module);
            }
        }

        // Modules just enabled in this pass are not in previouslyActive, so they are not reloaded
        // right after enabling.
        if (reloadActive) {
            for (PluginModule module : moduleOrder()) {
                if (previouslyActive.contains(module) && activeModules.contains(module)) {
                    reload(module);
                }
            }
        }
    }

    /**
     * A module is wanted only if the predicate accepts it and, recursively, all of its
     * dependencies. For example, ECOSMETICS with placeholder-api switched off in config is not
     * wanted even if its own flag is on.
     */
    private Set<PluginModule> resolveDesiredModules() {
        Set<PluginModule> desired = EnumSet.noneOf(PluginModule.class);
        for (PluginModule module : PluginModule.values()) {
            if (configuredEnabled.test(module)
                    && dependenciesConfigured(module, EnumSet.noneOf(PluginModule.class))) {
                desired.add(module);
            }
        }
        return desired;
    }

    /**
     * visiting holds only the current path. The finally block pops each module, so a dependency
     * shared by two siblings is not mistaken for a cycle.
     */
    private boolean dependenciesConfigured(PluginModule module, Set<PluginModule> visiting) {
        if (!visiting.add(module)) {
            throw new IllegalStateException("Dependencia circular detectada en " + module.name());
        }
        try {
            for (PluginModule dependency : module.dependencies()) {
                if (!configuredEnabled.test(dependency) || !dependenciesConfigured(dependency, visiting)) {
                    return false;
                }
            }
            return true;
        } finally {
            visiting.remove(module);
        }
    }

    /**
     * The module counts as active only after enable returns. If enable throws, disable runs to
     * undo partial work, any cleanup error is attached as suppressed, and the module stays
     * inactive.
     */
    private void enable(PluginModule module) {
        Lifecycle lifecycle = lifecycles.get(module);
        if (lifecycle == null) {
            transitionFailures.add(module.name() + ": ciclo de vida no registrado");
            log(Level.WARNING, "[AxoDisplay] El módulo "
                    + module.displayName() + " no tiene ciclo de vida registrado.", null);
            return;
        }
        try {
            lifecycle.enable().run();
            activeModules.add(module);
            publishSnapshot();
            log(Level.INFO, "[AxoDisplay] Módulo activado: " + module.displayName(), null);
        } catch (RuntimeException | LinkageError error) {
            transitionFailures.add(module.name() + ": " + error.getMessage());
            try { lifecycle.disable().run(); } catch (RuntimeException | LinkageError cleanupError) { error.addSuppressed(cleanupError); }
            log(Level.SEVERE, "[AxoDisplay] No se pudo activar el módulo "
                    + module.displayName() + ": " + error.getMessage(), error);
        }
    }

    /**
     * Removal sits in finally, so a module whose disable callback throws is still dropped from the
     * active set.
     */
    private void disable(PluginModule module) {
        if (!activeModules.contains(module)) return;
        Lifecycle lifecycle = lifecycles.get(module);
        try {
            if (lifecycle != null) {
                lifecycle.disable().run();
            }
        } catch (RuntimeException | LinkageError error) {
            transitionFailures.add(module.name() + ": " + error.getMessage());
            log(Level.WARNING, "[AxoDisplay] Error desactivando el módulo " + module.displayName()
                    + ": " + error.getMessage(), error);
        } finally {
            activeModules.remove(module);
            publishSnapshot();
            log(Level.INFO, "[AxoDisplay] Módulo desactivado: " + module.displayName(), null);
        }
    }

    /**
     * A failed reload is recorded and logged, but the module stays active.
     */
    private void reload(PluginModule module) {
        Lifecycle lifecycle = lifecycles.get(module);
        if (lifecycle == null) return;
        try {
            lifecycle.reload().run();
        } catch (RuntimeException | LinkageError error) {
            transitionFailures.add(module.name() + ": " + error.getMessage());
            log(Level.WARNING, "[AxoDisplay] Error recargando el módulo "
                    + module.displayName() + ": " + error.getMessage(), error);
        }
    }

    /**
     * A fresh mutable list, so callers can reverse it in place.
     */
    private List<PluginModule> moduleOrder() {
        return new ArrayList<>(List.of(PluginModule.values()));
    }

    private void publishSnapshot() {
        activeSnapshot = Set.copyOf(activeModules);
    }

    /**
     * With a null logger, messages are dropped.
     */
    private void log(Level level, String message, Throwable error) {
        if (logger == null) return;
        if (error == null) logger.log(level, message);
        else logger.log(level, message, error);
    }
}
