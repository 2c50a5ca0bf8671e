// Stand-in for the CMI plug-in: the plug-in "CMI", its main class com.Zrips.CMI.CMI. The console line
// "vanish <name> on|off" (VanishLine) vanishes a player while it is enabled.
package org.bukkit.craftbukkit.standin;

import com.Zrips.CMI.CMI;

public class CMIStandIn extends CMI {
    @Override
    public void onEnable() {
        VanishLine.enable(this, vanished);
    }

    @Override
    public void onDisable() {
        VanishLine.disable(this);
    }
}
