package org.bralevan.axodisplay.hook;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Acceso reflexivo a Vault, que es opcional; el llamador solo obtiene un resultado booleano.
 */
public final class VaultEconomyHook {
    /** Se lanza cuando no hay proveedor de economía antes de intentar la transacción. */
    public static final class EconomyUnavailableException extends ReflectiveOperationException {
        public EconomyUnavailableException(Throwable cause) {
            super("Economy provider unavailable before transaction", cause);
        }
    }

    private VaultEconomyHook() {
    }

    /**
     * refund=true deposits and refund=false withdraws the amount as given; its sign is not checked
     * here.
     */
    public static boolean transaction(OfflinePlayer player, double amount, boolean refund) throws ReflectiveOperationException {
        Object provider;
        Method operation;
        try {
            if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) {
                throw new IllegalStateException("Vault no está disponible");
            }
            // Se carga por nombre para no depender de Vault en tiempo de compilación.
            Class<?> api = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(api);
            if (registration == null) {
                throw new IllegalStateException("No hay proveedor de economía");
            }
            provider = registration.getProvider();
            operation = api.getMethod(refund ? "depositPlayer" : "withdrawPlayer", OfflinePlayer.class, double.class);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            // Every failure before the call, including a missing Vault or provider, is wrapped
            // here. Callers can therefore tell that no transaction was attempted.
            throw new EconomyUnavailableException(unavailable);
        }
        // Exceptions from here on propagate unwrapped, because the provider may already have
        // processed the transaction.
        Object response = operation.invoke(provider, player, amount);
        // transactionSuccess is looked up on the response's runtime class. A null result counts as
        // failure rather than throwing.
        return Boolean.TRUE.equals(response.getClass().getMethod("transactionSuccess").invoke(response));
    }
}
