/*
 * Converts PlayerPreferences to and from a YAML text stamped with version 2, using Bukkit's
 * YamlConfiguration. The JDBC backend stores this text as the payload column and decodes it on
 * every read. encode passes purchased tags through a TreeSet, so the same set always produces the
 * same list order, and it writes glow overrides as a list of layer/value maps.
 */
package org.bralevan.axodisplay.preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.bukkit.configuration.file.YamlConfiguration;

/*
 * Versioned YAML encoding of player preferences. Decoding rejects malformed
 * values instead of relying on YamlConfiguration's collection casts.
 */
public final class PlayerDataCodec { private PlayerDataCodec(){} public static String encode(PlayerPreferences p){YamlConfiguration y=new YamlConfiguration();y.set("version",2);y.set("tag",p.selectedTag());y.set("toggled-off",p.toggledOff());y.set("self-hidden",p.selfHidden());y.set("admin-hidden",p.adminHidden());y.set("see-others",p.seeOthers());y.set("show-own",p.showOwn());y.set("show-others",p.showOthers());y.set("purchased-tags",new ArrayList<>(new TreeSet<>(p.purchasedTags())));y.set("glow",p.glowOverrides().entrySet().stream().map(e->Map.of("layer",e.getKey(),"value",e.getValue())).toList());return y.saveToString();}
/**
 * A parse failure or any type check that fails surfaces as IOException, and only the integer 2 is
 * accepted as the version. Absent flags default to false for toggled-off, self-hidden and
 * admin-hidden, and to true for the three viewing flags, and an absent tag gives null. Each
 * purchased tag must be nonblank text. Each glow entry needs nonblank string layer and value, and
 * a second entry for the same layer fails because putIfAbsent returns the earlier value.
 */
public static PlayerPreferences decode(String input)throws IOException{YamlConfiguration y=new YamlConfiguration();try{y.loadFromString(input);}catch(Exception e){throw new IOException("Invalid player YAML",e);}if(!(y.get("version") instanceof Integer v)||v!=2)throw new IOException("Unsupported player data version");for(String k:List.of("toggled-off","self-hidden","admin-hidden","see-others","show-own","show-others"))if(y.contains(k)&&!y.isBoolean(k))throw new IOException(k+": expected boolean");if(y.contains("tag")&&!y.isString("tag"))throw new IOException("tag: expected text");if(y.contains("purchased-tags")&&!y.isList("purchased-tags"))throw new IOException("purchased-tags: expected list");HashSet<String> purchased=new HashSet<>();for(Object tag:y.getList("purchased-tags",List.of()))if(tag instanceof String s&&!s.isBlank())purchased.add(s);else throw new IOException("purchased-tags: expected nonempty text entries");if(y.contains("glow")&&!y.isList("glow"))throw new IOException("glow: expected list");HashMap<String,String>glow=new HashMap<>();for(Object item:y.getList("glow",List.of()))if(item instanceof Map<?,?>m&&m.get("layer") instanceof String layer&&!layer.isBlank()&&m.get("value") instanceof String value&&!value.isBlank()&&glow.putIfAbsent(layer,value)==null)continue;else throw new IOException("Invalid or duplicate glow override");return new PlayerPreferences(y.getString("tag"),y.getBoolean("toggled-off"),y.getBoolean("self-hidden"),y.getBoolean("admin-hidden"),y.getBoolean("see-others",true),y.getBoolean("show-own",true),y.getBoolean("show-others",true),purchased,glow);} }
