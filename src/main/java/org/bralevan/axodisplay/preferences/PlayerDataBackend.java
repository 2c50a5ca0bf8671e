/*
 * Defines the storage contract behind player preferences. Only read and write must be implemented.
 * Export, the purchase ledger and merge have defaults, and export and the ledger defaults refuse
 * with IOException, so a caller learns at runtime whether a backend supports them. close does
 * nothing unless a backend holds resources.
 */
package org.bralevan.axodisplay.preferences;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface PlayerDataBackend extends AutoCloseable { PlayerPreferences read(UUID id)throws IOException; void write(UUID id,PlayerPreferences data)throws IOException;
 /**
  * With no ledger, pendingPurchases reports nothing to settle instead of failing.
  */
 default Set<UUID> ids()throws IOException{throw new IOException("Export unavailable");} default List<PendingPurchase> pendingPurchases()throws IOException{return List.of();} record PendingPurchase(UUID player,String tag,double price){}
 /*
 * Backends with shared storage should override this with an atomic
 * operation. The default applies the diff to the freshly loaded remote value.
 */
 default PlayerPreferences merge(UUID id,PlayerPreferences base,PlayerPreferences desired)throws IOException{PlayerPreferences remote=read(id);PlayerPreferences merged=PlayerDataPatch.merge(base,desired,remote==null?PlayerPreferences.DEFAULT:remote);write(id,merged);return merged;}
 /**
  * A backend that does not override these cannot reserve or finish any purchase.
  */
 default boolean reservePurchase(UUID id,String tag,double price)throws IOException{throw new IOException("Purchase ledger unavailable");} default void finishPurchase(UUID id,String tag,boolean success)throws IOException{throw new IOException("Purchase ledger unavailable");}
default void close(){}}
