// Stand-in for CraftBukkit's CraftPlayerTextures: the skin URL of a profile.
package org.bukkit.craftbukkit.profile;

import java.net.URL;

import org.bukkit.profile.PlayerTextures;

public class CraftPlayerTextures implements PlayerTextures {
    private URL skin;

    @Override
    public URL getSkin() { return skin; }

    @Override
    public void setSkin(URL skinUrl) { skin = skinUrl; }
}
