/*
 * Holds one player's display state: the selected tag, three hiding flags, three viewing flags,
 * purchased tags and per-layer glow overrides. Each with method returns a new instance that
 * differs in one field. The compact constructor copies the collections into unmodifiable ones, so
 * later changes to a caller's set or map never reach the record.
 */
package org.bralevan.axodisplay.preferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public record PlayerPreferences(String selectedTag,boolean toggledOff,boolean selfHidden,boolean adminHidden,boolean seeOthers,boolean showOwn,boolean showOthers,Set<String> purchasedTags,Map<String,String> glowOverrides){
    /**
     * No tag, nothing hidden, all three viewing flags on and empty collections, built through the
     * four-argument constructor.
     */
    public static final PlayerPreferences DEFAULT=new PlayerPreferences(null,false,false,false);
    /**
     * A null set or map becomes empty, but Set.copyOf and Map.copyOf still throw
     * NullPointerException for a null element, key or value.
     */
    public PlayerPreferences{purchasedTags=Set.copyOf(purchasedTags==null?Set.of():purchasedTags);glowOverrides=Map.copyOf(glowOverrides==null?Map.of():glowOverrides);}public PlayerPreferences(String selectedTag,boolean toggledOff,boolean selfHidden,boolean adminHidden){this(selectedTag,toggledOff,selfHidden,adminHidden,true,true,true,Set.of(),Map.of());}
public PlayerPreferences withTag(String tag){return new PlayerPreferences(tag,toggledOff,selfHidden,adminHidden,seeOthers,showOwn,showOthers,purchasedTags,glowOverrides);}
public PlayerPreferences withToggledOff(boolean value){return new PlayerPreferences(selectedTag,value,selfHidden,adminHidden,seeOthers,showOwn,showOthers,purchasedTags,glowOverrides);}
public PlayerPreferences withSelfHidden(boolean value){return new PlayerPreferences(selectedTag,toggledOff,value,adminHidden,seeOthers,showOwn,showOthers,purchasedTags,glowOverrides);}
public PlayerPreferences withAdminHidden(boolean value){return new PlayerPreferences(selectedTag,toggledOff,selfHidden,value,seeOthers,showOwn,showOthers,purchasedTags,glowOverrides);}
/**
 * The key is matched after lowercasing with Locale.ROOT, so "SeeOthers" sets seeOthers in any
 * default locale. Any other key throws IllegalArgumentException.
 */
public PlayerPreferences withViewing(String key,boolean v){return switch(key.toLowerCase(Locale.ROOT)){case "seeothers"->new PlayerPreferences(selectedTag,toggledOff,selfHidden,adminHidden,v,showOwn,showOthers,purchasedTags,glowOverrides);case "showown"->new PlayerPreferences(selectedTag,toggledOff,selfHidden,adminHidden,seeOthers,v,showOthers,purchasedTags,glowOverrides);case "showothers"->new PlayerPreferences(selectedTag,toggledOff,selfHidden,adminHidden,seeOthers,showOwn,v,purchasedTags,glowOverrides);default->throw new IllegalArgumentException("Preference: seeothers, showown, showothers");};}
/**
 * Adding a tag that is already present leaves the set unchanged.
 */
public PlayerPreferences withPurchase(String tag){HashSet<String>tags=new HashSet<>(purchasedTags);tags.add(tag);return new PlayerPreferences(selectedTag,toggledOff,selfHidden,adminHidden,seeOthers,showOwn,showOthers,tags,glowOverrides);}
/**
 * A null spec removes that layer's override, and any other spec replaces it.
 */
public PlayerPreferences withGlow(String layer,String spec){HashMap<String,String>glow=new HashMap<>(glowOverrides);if(spec==null)glow.remove(layer);else glow.put(layer,spec);return new PlayerPreferences(selectedTag,toggledOff,selfHidden,adminHidden,seeOthers,showOwn,showOthers,purchasedTags,glow);}}
