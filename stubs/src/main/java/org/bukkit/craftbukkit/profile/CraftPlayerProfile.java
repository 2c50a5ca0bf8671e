// Stand-in for CraftBukkit's CraftPlayerProfile: what the stand-in Bukkit.createPlayerProfile returns.
package org.bukkit.craftbukkit.profile;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public class CraftPlayerProfile implements PlayerProfile {
    private final UUID uniqueId;
    private final String name;
    private CraftPlayerTextures textures = new CraftPlayerTextures();

    /** IllegalArgumentException when both id and name are null, as in Bukkit. */
    public CraftPlayerProfile(UUID uniqueId, String name) {
        if (uniqueId == null && (name == null || name.isBlank())) throw new IllegalArgumentException("El perfil necesita UUID o nombre");
        this.uniqueId = uniqueId;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() { return uniqueId; }

    @Override
    public String getName() { return name; }

    @Override
    public PlayerTextures getTextures() { return textures; }

    @Override
    public void setTextures(PlayerTextures textures) {
        CraftPlayerTextures copy = new CraftPlayerTextures();
        // Only the skin URL is copied; Bukkit's profile also keeps the cape and skin model.
        if (textures != null) copy.setSkin(textures.getSkin());
        this.textures = copy;
    }

    @Override
    public CraftPlayerProfile clone() {
        CraftPlayerProfile copy = new CraftPlayerProfile(uniqueId, name);
        copy.setTextures(textures);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CraftPlayerProfile other && Objects.equals(other.uniqueId, uniqueId)
                && Objects.equals(other.name, name) && String.valueOf(other.textures.getSkin()).equals(String.valueOf(textures.getSkin()));
    }

    @Override
    public int hashCode() { return Objects.hash(uniqueId, name, String.valueOf(textures.getSkin())); }

    @Override
    public String toString() { return "PlayerProfile{id=" + uniqueId + ",name=" + name + ",skin=" + textures.getSkin() + "}"; }
}
