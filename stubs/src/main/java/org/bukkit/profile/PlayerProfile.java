// Stand-in for Bukkit's org.bukkit.profile.PlayerProfile: id, name and skin textures.
// Implemented by CraftPlayerProfile.
package org.bukkit.profile;

import java.util.UUID;

public interface PlayerProfile extends Cloneable {
    UUID getUniqueId();

    String getName();

    /** The profile's own textures: changes show in this profile. */
    PlayerTextures getTextures();

    /** Copies the given textures into this profile; null clears them. */
    void setTextures(PlayerTextures textures);

    PlayerProfile clone();
}
