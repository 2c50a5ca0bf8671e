// Stand-in for CraftBukkit's CraftMetaSkull: item meta plus the owner profile of a player head.
package org.bukkit.craftbukkit.inventory;

import java.util.Objects;

import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public class CraftSkullMeta extends CraftItemMeta implements SkullMeta {
    private PlayerProfile ownerProfile;

    @Override
    public PlayerProfile getOwnerProfile() { return ownerProfile == null ? null : ownerProfile.clone(); }

    @Override
    public void setOwnerProfile(PlayerProfile profile) { ownerProfile = profile == null ? null : profile.clone(); }

    @Override
    public boolean isEmpty() { return super.isEmpty() && ownerProfile == null; }

    @Override
    public CraftSkullMeta clone() { return (CraftSkullMeta) super.clone(); }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((CraftSkullMeta) o).ownerProfile, ownerProfile);
    }

    @Override
    public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(ownerProfile); }

    @Override
    public String toString() { return super.toString() + "{owner=" + ownerProfile + "}"; }
}
