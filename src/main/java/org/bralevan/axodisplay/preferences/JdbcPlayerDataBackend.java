/*
 * Stores each player's preferences as a YAML payload row in axodisplay_players and keeps a
 * separate purchase ledger in axodisplay_purchases, over one Hikari pool that speaks MySQL or
 * SQLite depending on the mysql flag. The constructor creates both tables before any other call
 * can run. read combines the stored payload with completed ledger rows. write overwrites
 * unconditionally, while merge retries a revision compare-and-swap. A purchase is inserted as
 * PENDING by reservePurchase and later either becomes COMPLETE or is deleted by finishPurchase.
 */
package org.bralevan.axodisplay.preferences;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/*
 * The revision column versions each player row. merge only updates the row
 * whose revision it read, so concurrent saves do not silently replace each
 * other.
 */
public final class JdbcPlayerDataBackend implements PlayerDataBackend { private final HikariDataSource pool; private final boolean mysql; public JdbcPlayerDataBackend(HikariConfig config,boolean mysql)throws SQLException { this.mysql=mysql; pool=new HikariDataSource(config); try(Connection c=pool.getConnection(); Statement s=c.createStatement()){
 // Only on SQLite, WAL journaling lets readers run alongside a writer, and the busy timeout makes
 // a connection wait up to 10000 ms for a lock instead of failing at once.
 if(!mysql){s.execute("PRAGMA journal_mode=WAL"); s.execute("PRAGMA busy_timeout=10000");}
 // The payload type and the InnoDB/utf8mb4 suffix differ by dialect, but the columns and key are
 // the same for both.
 s.execute("CREATE TABLE IF NOT EXISTS axodisplay_players (uuid VARCHAR(36) PRIMARY KEY, payload "+(mysql?"MEDIUMTEXT":"TEXT")+" NOT NULL, revision BIGINT NOT NULL DEFAULT 0)"+(mysql?" ENGINE=InnoDB DEFAULT CHARSET=utf8mb4":""));
 // The (uuid, tag) key allows one ledger row per player and tag, which is what makes a repeated
 // reservation fail with a duplicate-key error. If either statement throws, the pool is closed
 // before rethrowing, because the caller never receives an instance it could close.
 s.execute("CREATE TABLE IF NOT EXISTS axodisplay_purchases (uuid VARCHAR(36) NOT NULL, tag VARCHAR(190) NOT NULL, price DOUBLE NOT NULL, status VARCHAR(16) NOT NULL, PRIMARY KEY(uuid,tag))"+(mysql?" ENGINE=InnoDB DEFAULT CHARSET=utf8mb4":""));} catch(SQLException e){pool.close(); throw e;}}
 /**
  * Both queries share one connection, and the player row is read first so ledger tags can be added
  * to it.
  */
 @Override public PlayerPreferences read(UUID id)throws IOException{ try(Connection c=pool.getConnection(); PreparedStatement s=c.prepareStatement("SELECT payload FROM axodisplay_players WHERE uuid=?")){ s.setString(1,id.toString());
 // With no player row the result stays null, but any completed purchase turns it into DEFAULT plus
 // that tag; for example, no row and ledger tags "a" and "b" give DEFAULT with purchasedTags {a,
 // b}.
 PlayerPreferences result; try(ResultSet r=s.executeQuery()){result=r.next()?PlayerDataCodec.decode(r.getString(1)):null;} /*
 * Completed purchases from the ledger are added to the stored preferences.
 */
 try(PreparedStatement p=c.prepareStatement("SELECT tag FROM axodisplay_purchases WHERE uuid=? AND status='COMPLETE'")){p.setString(1,id.toString());try(ResultSet r=p.executeQuery()){while(r.next())result=(result==null?PlayerPreferences.DEFAULT:result).withPurchase(r.getString(1));}}
 // Decoding errors already arrive as IOException, and only SQL failures are wrapped here.
 return result;}catch(SQLException e){throw new IOException("Cannot load player from database",e);} }
 /**
  * An unconditional upsert: a new row starts at revision 1 and an existing row gets the new
  * payload and an incremented revision, so any revision that merge read earlier no longer matches.
  * The MySQL form binds the payload again as parameter 3, while the SQLite form reads
  * excluded.payload.
  */
 @Override public void write(UUID id,PlayerPreferences value)throws IOException{ String sql=mysql?"INSERT INTO axodisplay_players(uuid,payload,revision) VALUES(?,?,1) ON DUPLICATE KEY UPDATE payload=?,revision=revision+1":"INSERT INTO axodisplay_players(uuid,payload,revision) VALUES(?,?,1) ON CONFLICT(uuid) DO UPDATE SET payload=excluded.payload,revision=revision+1";
 try(Connection c=pool.getConnection(); PreparedStatement s=c.prepareStatement(sql)){String payload=PlayerDataCodec.encode(value);s.setString(1,id.toString());s.setString(2,payload); if(mysql)s.setString(3,payload); s.executeUpdate();}catch(SQLException e){throw new IOException("Cannot save player to database",e);} } @Override public void close(){pool.close();}
 /**
  * UNION drops the duplicates between the two tables and includes players who only have completed
  * purchases. A malformed uuid string makes UUID.fromString throw IllegalArgumentException, which
  * is reported as IOException, and the returned set is an unmodifiable copy.
  */
 @Override public Set<UUID> ids()throws IOException{ HashSet<UUID> ids=new HashSet<>(); try(Connection c=pool.getConnection(); Statement s=c.createStatement(); ResultSet r=s.executeQuery("SELECT uuid FROM axodisplay_players UNION SELECT uuid FROM axodisplay_purchases WHERE status='COMPLETE'")){while(r.next())ids.add(UUID.fromString(r.getString(1))); return Set.copyOf(ids);}catch(SQLException|IllegalArgumentException e){throw new IOException("Cannot list database players",e);}}
 @Override public PlayerPreferences merge(UUID id,PlayerPreferences base,PlayerPreferences desired)throws IOException{
 /*
 * The player row is its own revision token, including the nonexistent
 * `(-1, default)` state. Inserting over the primary key makes concurrent
 * initial saves mutually exclusive; every subsequent save increments that
 * token. A failed compare-and-swap reloads the current row and reapplies the
 * payload delta.
 */
 for(int attempt=0;attempt<12;attempt++){try(Connection c=pool.getConnection()){long revision=-1;PlayerPreferences remote=PlayerPreferences.DEFAULT;
 // When no row exists, revision stays -1 and remote stays DEFAULT, so the patch is applied to
 // defaults and the insert branch is chosen.
 try(PreparedStatement select=c.prepareStatement("SELECT payload,revision FROM axodisplay_players WHERE uuid=?")){select.setString(1,id.toString());try(ResultSet r=select.executeQuery()){if(r.next()){remote=PlayerDataCodec.decode(r.getString(1));revision=r.getLong(2);}}}
 // For example, a read of revision 4 makes the update match only while the row still holds 4, and
 // moves it to 5. If another writer got there first, zero rows change and the loop starts over
 // with a new connection and a new read.
 PlayerPreferences value=PlayerDataPatch.merge(base,desired,remote); String sql=revision<0?"INSERT INTO axodisplay_players(uuid,payload,revision) VALUES(?,?,1)":"UPDATE axodisplay_players SET payload=?,revision=revision+1 WHERE uuid=? AND revision=?";
 // Only a count of exactly one changed row ends the loop, and the caller then gets the value that
 // was stored.
 try(PreparedStatement update=c.prepareStatement(sql)){if(revision<0){update.setString(1,id.toString());update.setString(2,PlayerDataCodec.encode(value));}else{update.setString(1,PlayerDataCodec.encode(value));update.setString(2,id.toString());update.setLong(3,revision);} if(update.executeUpdate()==1)return value;}catch(SQLException e){ /*
 * A primary-key conflict on insert is treated like a compare-and-swap
 * miss, then merged against the row that won. SQLite's result code is
 * 19 and MySQL's duplicate-entry code 1062; SQLSTATE 23505 is also
 * accepted.
 */
 if(e.getErrorCode()!=19&&e.getErrorCode()!=1062&&!"23505".equals(e.getSQLState()))throw e;}
 }catch(SQLException e){throw new IOException("Database merge failed",e);} }
 // This point is reached only after 12 lost swaps in a row; any SQL error that is not a key
 // conflict has already been rethrown as IOException.
 throw new IOException("Concurrent player updates did not converge; retained for retry");}
/**
 * Returns false on a key conflict, which means a row for this player and tag already exists in
 * either PENDING or COMPLETE status. Returns true after inserting a new PENDING row.
 */
@Override public boolean reservePurchase(UUID id,String tag,double price)throws IOException{try(Connection c=pool.getConnection(); PreparedStatement s=c.prepareStatement("INSERT INTO axodisplay_purchases(uuid,tag,price,status) VALUES(?,?,?,'PENDING')")){s.setString(1,id.toString());s.setString(2,tag);s.setDouble(3,price);s.executeUpdate();return true;}catch(SQLException e){if(e.getErrorCode()==19||e.getErrorCode()==1062||"23505".equals(e.getSQLState()))return false;throw new IOException("Cannot reserve purchase",e);}}
/**
 * Lists PENDING reservations across all players, for example ones left unfinished earlier, as an
 * unmodifiable list.
 */
@Override public List<PendingPurchase> pendingPurchases()throws IOException{ArrayList<PendingPurchase> result=new ArrayList<>();try(Connection c=pool.getConnection(); Statement s=c.createStatement(); ResultSet r=s.executeQuery("SELECT uuid,tag,price FROM axodisplay_purchases WHERE status='PENDING'"))
{while(r.next())result.add(new PendingPurchase(UUID.fromString(r.getString(1)),r.getString(2),r.getDouble(3)));return List.copyOf(result);}catch(SQLException e){throw new IOException("Cannot read pending purchases",e);}}
/**
 * Success changes only a PENDING row to COMPLETE. Failure deletes only a PENDING row, which frees
 * the pair so it can be reserved again.
 */
@Override public void finishPurchase(UUID id,String tag,boolean success)throws IOException{String sql=success?"UPDATE axodisplay_purchases SET status='COMPLETE' WHERE uuid=? AND tag=? AND status='PENDING'":"DELETE FROM axodisplay_purchases WHERE uuid=? AND tag=? AND status='PENDING'";try(Connection c=pool.getConnection(); PreparedStatement s=c.prepareStatement(sql)){s.setString(1,id.toString());s.setString(2,tag);int changed=s.executeUpdate();if(success&&changed==0){ /*
 * COMPLETE is terminal, so a repeated success is accepted; a missing
 * row or any other status is refused.
 */
 try(PreparedStatement check=c.prepareStatement("SELECT status FROM axodisplay_purchases WHERE uuid=? AND tag=?")){check.setString(1,id.toString());check.setString(2,tag);try(ResultSet result=check.executeQuery()){if(!result.next()||!"COMPLETE".equals(result.getString(1)))throw new IOException("Cannot grant a purchase without a durable reservation");}}}}catch(SQLException e){throw new IOException("Cannot finish purchase",e);}}}
