// Stand-in for Bukkit's org.bukkit.plugin.ServicesManager: only the members AxoDisplay, the
// stand-in plug-ins and the stand-in server call.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Class<?> service, Object provider);

    void unregister(Object provider);

    void unregisterAll(Plugin plugin);

    /** The provider of the highest priority, or null. */
    <T> T load(Class<T> service);

    /** The registration of the highest priority, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
