// Stand-in for Bukkit's org.bukkit.profile.PlayerTextures: only the skin URL.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    URL getSkin();

    void setSkin(URL skinUrl);
}
