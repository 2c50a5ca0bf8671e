package org.bralevan.axodisplay.preferences;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/*
 * Preferences of the players in session, saved off the calling thread through
 * PlayerDataBackend.merge. The base of each save is the value last read or
 * saved, so only the fields changed since then are written and whatever
 * another server wrote meanwhile is kept. A field whose
 * preferences.persist-* switch is off keeps its stored value in the database
 * and lives in memory for the session only.
 */
public final class PreferencesStore implements AutoCloseable { private final PlayerDataBackend backend; private final Supplier<? extends ConfigurationSection> config; private final Executor executor; private final Logger logger;
 // Lock-free reads; sessions are added and removed only while holding the map's monitor, which is
 // always taken before a session's own monitor.
 private final ConcurrentHashMap<UUID,Session> sessions=new ConcurrentHashMap<>();
 /**
  * config supplies the current plug-in configuration on every save (a reload replaces it);
  * executor runs the saves and may throw RejectedExecutionException.
  */
 public PreferencesStore(PlayerDataBackend backend,Supplier<? extends ConfigurationSection> config,Executor executor,Logger logger){this.backend=backend;this.config=config;this.executor=executor;this.logger=logger;}
 /*
 * Guarded by its own monitor. stored is what the backend last returned; busy
 * marks a backend call in progress, so one player's reads and saves never
 * overlap; queued marks a save handed to the executor and not yet started.
 */
 private static final class Session{PlayerPreferences current=PlayerPreferences.DEFAULT,stored=PlayerPreferences.DEFAULT;boolean open,loaded,dirty,busy,queued;}
 public boolean isLoaded(UUID id){Session s=sessions.get(id);if(s==null)return false;synchronized(s){return s.open&&s.loaded;}}
 public PlayerPreferences get(UUID id){Session s=sessions.get(id);if(s==null)return PlayerPreferences.DEFAULT;synchronized(s){return s.open&&s.loaded?s.current:PlayerPreferences.DEFAULT;}}
 /**
  * Called on the main thread at join, before load is handed to another thread, so that a quit
  * (endSession) can never be overtaken by the start of the same session.
  */
 public void openSession(UUID id){synchronized(sessions){Session s=sessions.computeIfAbsent(id,k->new Session());synchronized(s){s.open=true;}}}
 /**
  * Blocking: call it off the main thread. It first saves what a previous session left pending,
  * then reads the stored value and applies this session's unsaved changes over it. A failed read
  * is logged and leaves the session on what it holds (DEFAULT for a new one), marked loaded.
  */
 public void load(UUID id){Session s=sessions.get(id);if(s==null)return;claim(s);try{synchronized(s){if(!s.open)return;}save(id,s);PlayerPreferences remote=null;
 try{remote=backend.read(id);if(remote==null)remote=PlayerPreferences.DEFAULT;}catch(IOException|RuntimeException e){logger.warning("No se pudieron cargar las preferencias de "+id+"; se usan los valores por defecto: "+e.getMessage());}
 synchronized(s){if(remote!=null){s.current=PlayerDataPatch.merge(s.stored,s.current,remote);s.stored=remote;}s.loaded=true;}}finally{release(id,s);}}
 /**
  * Returns the new value at once; the save follows on the executor. Before the player is loaded
  * the change is kept and applied over the stored value when it arrives (get still answers
  * DEFAULT until then); for a player without a session it is only saved.
  */
 public PlayerPreferences update(UUID id,UnaryOperator<PlayerPreferences> change){Session s;PlayerPreferences value;boolean submit;synchronized(sessions){s=sessions.computeIfAbsent(id,k->new Session());
 try{synchronized(s){value=change.apply(s.current);s.current=value;s.dirty=true;submit=!s.queued;s.queued=true;}}catch(RuntimeException e){forgetIfIdle(id,s);throw e;}}
 if(submit)submit(id,s);return value;}
 /**
  * Session-only values are dropped, what is pending is saved on the executor, and the player is
  * forgotten once that save succeeds. A save that fails keeps the entry for the next load or flush.
  */
 public void endSession(UUID id){Session s;boolean submit;synchronized(sessions){s=sessions.get(id);if(s==null)return;synchronized(s){s.open=false;s.loaded=false;s.current=persisted(s.current,s.stored);submit=s.dirty&&!s.queued;s.queued|=submit;}forgetIfIdle(id,s);}if(submit)submit(id,s);}
 /**
  * Saves everything pending on the calling thread, waiting for saves already running. Used at
  * disable, when the scheduler no longer accepts tasks.
  */
 public void flush(){for(Map.Entry<UUID,Session> e:sessions.entrySet()){claim(e.getValue());try{save(e.getKey(),e.getValue());}finally{release(e.getKey(),e.getValue());}}}
 /** Flushes, then closes the backend. */
 @Override public void close(){flush();backend.close();}
 private void submit(UUID id,Session s){try{executor.execute(()->{synchronized(s){s.queued=false;}claim(s);try{save(id,s);}finally{release(id,s);}});}catch(RuntimeException e){synchronized(s){s.queued=false;}logger.warning("No se pudo programar el guardado de las preferencias de "+id+"; se guardarán más tarde: "+e);}}
 /*
 * Runs while holding busy. Each round sends the persisted view of current
 * against stored; the merged result becomes stored, and current takes it
 * for every field not changed locally since the round started. A failure
 * keeps the change pending for the next round.
 */
 private boolean save(UUID id,Session s){while(true){PlayerPreferences base,desired;synchronized(s){if(!s.dirty)return true;s.dirty=false;base=s.stored;desired=persisted(s.current,base);}if(desired.equals(base))continue;
 try{PlayerPreferences merged=backend.merge(id,base,desired);synchronized(s){s.current=PlayerDataPatch.merge(desired,s.current,merged);s.stored=merged;}}catch(IOException|RuntimeException e){synchronized(s){s.dirty=true;}logger.warning("No se pudieron guardar las preferencias de "+id+"; se reintentará más tarde: "+e.getMessage());return false;}}}
 /** current with each field whose switch is off reset to its stored value. */
 private PlayerPreferences persisted(PlayerPreferences current,PlayerPreferences stored){ConfigurationSection c=config.get();return new PlayerPreferences(persists(c,"tags")?current.selectedTag():stored.selectedTag(),persists(c,"toggle")?current.toggledOff():stored.toggledOff(),persists(c,"self-hidden")?current.selfHidden():stored.selfHidden(),persists(c,"admin-hidden")?current.adminHidden():stored.adminHidden(),current.seeOthers(),current.showOwn(),current.showOthers(),current.purchasedTags(),current.glowOverrides());}
 private static boolean persists(ConfigurationSection c,String key){return c==null||c.getBoolean("preferences.persist-"+key,true);}
 private static void claim(Session s){boolean interrupted=false;synchronized(s){while(s.busy)try{s.wait();}catch(InterruptedException e){interrupted=true;}s.busy=true;}if(interrupted)Thread.currentThread().interrupt();}
 private void release(UUID id,Session s){synchronized(s){s.busy=false;s.notifyAll();}synchronized(sessions){forgetIfIdle(id,s);}}
 // The caller holds the map's monitor.
 private void forgetIfIdle(UUID id,Session s){synchronized(s){if(!s.open&&!s.dirty&&!s.busy&&!s.queued)sessions.remove(id,s);}}}
