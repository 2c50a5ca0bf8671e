/*
 * Tests PreferencesStore over a real JDBC backend and a fake one. The cases are: which fields are
 * persisted, how changes from two stores on the same database are merged, and how failed reads and
 * saves are handled. Each store is built with an inline executor and a logger whose records go
 * into log. A player is brought in by openSession followed by load.
 */
package org.bralevan.axodisplay.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PreferencesStoreTest {
    /**
     * JUnit injects a fresh temporary directory for each test, and it is passed to
     * PlayerDataStorage.open as the data folder.
     */
    @TempDir Path dataFolder;
    /**
     * This is shared by every logger that store() creates, so a test counts the warnings of all
     * its stores.
     */
    private final List<LogRecord> log = new ArrayList<>();

    // Saves run inline, so every update has reached the backend when it returns.
    private PreferencesStore store(PlayerDataBackend backend, YamlConfiguration config) {
        Logger logger = Logger.getAnonymousLogger();
        // Without parent handlers, the expected warnings stay off the console and are only
        // collected in log.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log.add(record); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        // The config is passed as a supplier, which returns this same YamlConfiguration on every
        // call. Runnable::run executes each save on the calling thread.
        return new PreferencesStore(backend, () -> config, Runnable::run, logger);
    }

    private static void join(PreferencesStore store, UUID id) {
        store.openSession(id);
        store.load(id);
    }

    @Test
    void onlyPersistedFieldsAreWrittenAndTheOthersLastTheSession() throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.set("preferences.persist-toggle", false);
        UUID id = UUID.randomUUID();
        try (JdbcPlayerDataBackend backend = PlayerDataStorage.open(dataFolder.toFile(), config)) {
            backend.write(id, PlayerPreferences.DEFAULT.withToggledOff(true));
            PreferencesStore store = store(backend, config);
            join(store, id);
            // persist-toggle is false, so only the tag reaches the database. The stored toggledOff
            // stays true from the write above, while this session sees false.
            store.update(id, p -> p.withToggledOff(false).withTag("vip"));
            assertEquals(new PlayerPreferences("vip", true, false, false), backend.read(id));
            assertFalse(store.get(id).toggledOff());
            store.endSession(id);
            join(store, id);
            // A new session reloads from the database, so the unpersisted false is gone and the
            // stored true comes back.
            assertEquals(new PlayerPreferences("vip", true, false, false), store.get(id));
        }
    }

    /** The MySQL case runs when the AXODISPLAY_TEST_MYSQL_* settings name a MariaDB/MySQL database. */
    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void aChangeMadeMeanwhileByAnotherServerSurvivesAnUpdate(String type) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        if (type.equals("mysql")) {
            // With no URL in the system property or the environment, the mysql case is skipped
            // rather than failed. The sqlite case leaves storage.type unset.
            assumeTrue(setting("url") != null, "AXODISPLAY_TEST_MYSQL_URL no definido");
            config.set("storage.type", "mysql");
            config.set("storage.url", setting("url"));
            config.set("storage.user", setting("user"));
            config.set("storage.password", setting("password"));
        }
        UUID id = UUID.randomUUID();
        // Two backends opened on the same storage stand for two servers sharing one database.
        try (JdbcPlayerDataBackend a = PlayerDataStorage.open(dataFolder.toFile(), config);
             JdbcPlayerDataBackend b = PlayerDataStorage.open(dataFolder.toFile(), config)) {
            PreferencesStore first = store(a, config), second = store(b, config);
            join(first, id);
            join(second, id);
            first.update(id, p -> p.withTag("vip"));
            // second loaded before first saved vip, but its merge writes only its own change. The
            // row ends up holding both: ("vip", true, false, false).
            second.update(id, p -> p.withToggledOff(true));
            assertEquals(new PlayerPreferences("vip", true, false, false), a.read(id));
            // The second store's base now includes "vip", so its next save cannot put it back.
            first.update(id, p -> p.withTag("mvp"));
            // first now sets mvp, and second adds selfHidden. The result is ("mvp", true, true,
            // false): second's save does not restore vip over mvp.
            second.update(id, p -> p.withSelfHidden(true));
            assertEquals(new PlayerPreferences("mvp", true, true, false), b.read(id));
        }
    }

    @Test
    void aFailedLoadFallsBackToDefaultsAndAFailedSaveIsRetried() {
        // A backend whose read always throws and whose merge, the save path here, throws while
        // down is true.
        class Unreachable implements PlayerDataBackend {
            boolean down = true;
            PlayerPreferences saved;
            @Override public PlayerPreferences read(UUID id) throws IOException { throw new IOException("sin conexión"); }
            @Override public void write(UUID id, PlayerPreferences data) { saved = data; }
            @Override public PlayerPreferences merge(UUID id, PlayerPreferences base, PlayerPreferences desired) throws IOException {
                if (down) throw new IOException("sin conexión");
                // Once the backend is up, merge applies the difference between base and desired
                // onto DEFAULT, treated as the stored row.
                return saved = PlayerDataPatch.merge(base, desired, PlayerPreferences.DEFAULT);
            }
        }
        Unreachable backend = new Unreachable();
        PreferencesStore store = store(backend, new YamlConfiguration());
        UUID id = UUID.randomUUID();
        join(store, id);
        // The failed read still leaves the player loaded, with the default preferences.
        assertTrue(store.isLoaded(id));
        assertEquals(PlayerPreferences.DEFAULT, store.get(id));
        store.update(id, p -> p.withTag("vip"));
        // The merge threw, so nothing reached the backend; the update is kept for another attempt.
        assertNull(backend.saved);
        backend.down = false;
        // flush retries the pending save, which now succeeds.
        store.flush();
        assertEquals("vip", backend.saved.selectedTag());
        // The two warnings are the failed read and the failed first save, and each names the
        // player's id.
        assertEquals(2, log.size());
        assertTrue(log.stream().allMatch(r -> r.getLevel() == Level.WARNING && r.getMessage().contains(id.toString())));
    }

    private static String setting(String key) {
        String value = System.getProperty("axodisplay.test.mysql." + key);
        // A system property wins over the environment. For the key url, this reads
        // axodisplay.test.mysql.url, then AXODISPLAY_TEST_MYSQL_URL. Locale.ROOT keeps the
        // upper-casing independent of the default locale.
        return value != null ? value : System.getenv("AXODISPLAY_TEST_MYSQL_" + key.toUpperCase(Locale.ROOT));
    }
}
