// Stand-in for the PremiumVanish plug-in: the SuperVanish stand-in under the plug-in name
// "PremiumVanish" (both serve de.myzelyam.api.vanish.VanishAPI).
package org.bukkit.craftbukkit.standin;

public class PremiumVanishStandIn extends SuperVanishStandIn {
}
