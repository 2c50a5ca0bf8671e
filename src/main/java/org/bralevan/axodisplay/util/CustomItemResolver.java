/*
 * Builds the display ItemStack for a layer: a custom item from Nexo, Oraxen or ItemsAdder when the
 * appearance names one, otherwise a vanilla material, then applies amount, model data, item model
 * and skull texture. Providers are reached only through reflection, so their classes are needed
 * only when an ID is set. Problems are reported as IllegalArgumentException.
 */
package org.bralevan.axodisplay.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralevan.axodisplay.config.LayerAppearance;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

@SuppressWarnings("deprecation")
public final class CustomItemResolver {
    private CustomItemResolver(){}
    /**
     * Only the first non-blank ID is used, in the order Nexo, Oraxen, ItemsAdder; the material
     * argument is ignored whenever any ID is set.
     */
    public static ItemStack resolve(String material,int amount,LayerAppearance appearance){
        ItemStack item=null;
        try{
            if(!appearance.nexoId().isBlank()){
                // A set ID whose plugin is disabled fails here instead of falling back to the
                // material.
                if(!Bukkit.getPluginManager().isPluginEnabled("Nexo"))throw new IllegalArgumentException("Nexo is unavailable");
                Object builder=Class.forName("com.nexomc.nexo.api.NexoItems").getMethod("itemFromId",String.class).invoke(null,appearance.nexoId());
                if(builder!=null)item=(ItemStack)builder.getClass().getMethod("build").invoke(builder);
            }else if(!appearance.oraxenId().isBlank()){
                if(!Bukkit.getPluginManager().isPluginEnabled("Oraxen"))throw new IllegalArgumentException("Oraxen is unavailable");
                Object builder=Class.forName("io.th0rgal.oraxen.api.OraxenItems").getMethod("getItemById",String.class).invoke(null,appearance.oraxenId());
                if(builder!=null)item=(ItemStack)builder.getClass().getMethod("build").invoke(builder);
            }else if(!appearance.itemsAdderId().isBlank()){
                if(!Bukkit.getPluginManager().isPluginEnabled("ItemsAdder"))throw new IllegalArgumentException("ItemsAdder is unavailable");
                Object stack=Class.forName("dev.lone.itemsadder.api.CustomStack").getMethod("getInstance",String.class).invoke(null,appearance.itemsAdderId());
                if(stack!=null)item=(ItemStack)stack.getClass().getMethod("getItemStack").invoke(stack);
            }
        }catch(ReflectiveOperationException exception){throw new IllegalArgumentException("Custom item provider API unavailable",exception);}
        boolean custom=!appearance.nexoId().isBlank()||!appearance.oraxenId().isBlank()||!appearance.itemsAdderId().isBlank();
        // A provider that returned null for the ID ends here, again without falling back.
        if(custom&&item==null)throw new IllegalArgumentException("Unknown custom item ID");
        if(item==null){
            // matchMaterial accepts names such as "diamond_sword" or "minecraft:diamond_sword";
            // materials with no item form are rejected.
            Material type=Material.matchMaterial(material);
            if(type==null||!type.isItem())throw new IllegalArgumentException("Invalid item material: "+material);
            item=new ItemStack(type);
        }else item=item.clone();
        // Caps the amount at the stack limit, e.g. 100 of a 16-stack item becomes 16.
        item.setAmount(Math.min(amount,item.getMaxStackSize()));
        ItemMeta meta=item.getItemMeta();
        if(meta!=null){
            if(appearance.customModelData()!=null)meta.setCustomModelData(appearance.customModelData());
            if(!appearance.itemModel().isBlank())meta.setItemModel(NamespacedKey.fromString(appearance.itemModel()));
            if(meta instanceof SkullMeta skull&&!appearance.texture().isBlank()){
                String url=appearance.texture();
                // Base64 texture values carry the skin URL inside a JSON payload
                if(!url.startsWith("https://")&&!url.startsWith("http://")){
                    // Base64 decoding throws IllegalArgumentException on malformed input, matching
                    // the method's error type.
                    String json=new String(Base64.getDecoder().decode(url),StandardCharsets.UTF_8);
                    // Takes the first "url" string value found in the decoded JSON.
                    Matcher match=Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
                    if(!match.find())throw new IllegalArgumentException("Texture has no skin URL");
                    url=match.group(1);
                }
                // The profile UUID is derived from the URL, so the same texture always yields the
                // same profile id.
                PlayerProfile profile=Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)));
                PlayerTextures textures=profile.getTextures();
                // URI.create throws IllegalArgumentException itself for bad syntax; toURL failures
                // are wrapped to match.
                try{textures.setSkin(URI.create(url).toURL());}catch(MalformedURLException exception){throw new IllegalArgumentException(exception);}
                profile.setTextures(textures);skull.setOwnerProfile(profile);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
