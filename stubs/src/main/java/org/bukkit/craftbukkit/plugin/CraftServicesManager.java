// Stand-in for Bukkit's SimpleServicesManager: the ServicesManager of the stand-in server.
// Providers of one service are kept highest priority first; equal priorities keep their order.
package org.bukkit.craftbukkit.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public final class CraftServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        if (service == null || provider == null || plugin == null || priority == null) {
            throw new IllegalArgumentException("service, provider, plugin and priority are required");
        }
        List<RegisteredServiceProvider<?>> registered = providers.computeIfAbsent(service, key -> new ArrayList<>());
        int position = 0;
        while (position < registered.size() && registered.get(position).getPriority().compareTo(priority) >= 0) position++;
        // No ServiceRegisterEvent is fired, unlike Bukkit, which calls one for each registration.
        registered.add(position, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    public synchronized void unregister(Class<?> service, Object provider) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        if (registered == null) return;
        // No ServiceUnregisterEvent is fired for removed providers, unlike Bukkit.
        registered.removeIf(registration -> registration.getProvider() == provider);
        if (registered.isEmpty()) providers.remove(service);
    }

    @Override
    public synchronized void unregister(Object provider) {
        providers.values().forEach(registered -> registered.removeIf(registration -> registration.getProvider() == provider));
        providers.values().removeIf(List::isEmpty);
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        providers.values().forEach(registered -> registered.removeIf(registration -> registration.getPlugin().equals(plugin)));
        providers.values().removeIf(List::isEmpty);
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        return registered == null || registered.isEmpty() ? null : (RegisteredServiceProvider<T>) registered.getFirst();
    }
}
