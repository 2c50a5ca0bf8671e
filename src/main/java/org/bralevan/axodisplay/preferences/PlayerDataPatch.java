/*
 * Performs a three-way merge: base is the state the caller started from, desired is what it wants
 * now, and remote is the freshly read stored state. Both backend merge paths use it so that only
 * the fields the caller actually changed overwrite concurrent changes.
 */
package org.bralevan.axodisplay.preferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

/** Applies the changes from base to desired onto remote. Any field left unchanged keeps the remote value; purchased tags are united. */
public final class PlayerDataPatch { private PlayerDataPatch(){}
/**
 * Glow keys are compared one by one across base and desired. For example, base {a:red}, desired {}
 * and remote {a:blue, b:green} yield {b:green}, because the caller removed a. Purchased tags from
 * base are never consulted, so a merge cannot remove a tag.
 */
public static PlayerPreferences merge(PlayerPreferences base,PlayerPreferences desired,PlayerPreferences remote){HashSet<String>purchased=new HashSet<>(remote.purchasedTags());purchased.addAll(desired.purchasedTags());HashMap<String,String>glow=new HashMap<>(remote.glowOverrides());HashSet<String>keys=new HashSet<>(base.glowOverrides().keySet());keys.addAll(desired.glowOverrides().keySet());for(String key:keys){if(Objects.equals(base.glowOverrides().get(key),desired.glowOverrides().get(key)))continue;if(desired.glowOverrides().containsKey(key))glow.put(key,desired.glowOverrides().get(key));else glow.remove(key);}
return new PlayerPreferences(Objects.equals(base.selectedTag(),desired.selectedTag())?remote.selectedTag():desired.selectedTag(),base.toggledOff()==desired.toggledOff()?remote.toggledOff():desired.toggledOff(),base.selfHidden()==desired.selfHidden()?remote.selfHidden():desired.selfHidden(),base.adminHidden()==desired.adminHidden()?remote.adminHidden():desired.adminHidden(),base.seeOthers()==desired.seeOthers()?remote.seeOthers():desired.seeOthers(),base.showOwn()==desired.showOwn()?remote.showOwn():desired.showOwn(),base.showOthers()==desired.showOthers()?remote.showOthers():desired.showOthers(),purchased,glow);} }
