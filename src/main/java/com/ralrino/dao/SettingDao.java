/*
 * Opens a pooled JDBC connection source on the H2 file database in the data directory and creates
 * the settings table in it when missing. Settings are plain string pairs: getAll reads every row
 * into a new map, save inserts or replaces one by key, delete removes one. The same connection
 * source is handed to the other tables through getConnectionSource, and Spring closes it when the
 * context shuts down.
 */
package com.ralrino.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The settings table (key and value) of the program's embedded H2 database, which lives in the
 * data directory. Other tables open the same database through getConnectionSource().
 */
@Component
public class SettingDao {

    public static final int VIDEO_HEIGHT_REGULAR = 480;

    public static final int VIDEO_HEIGHT_HIGH = 720;

    private final ConnectionSource connectionSource;

    private final Dao<Setting, String> dao;

    public SettingDao(@Value("${data.directory}") String dataDirectory) throws SQLException {
        File directory = new File(dataDirectory);
        // Creates the directory and any missing parents; an existing one is left as it is.
        directory.mkdirs();
        // no compaction when H2 closes the file: H2 2.2.224 can lose what was saved in it
        connectionSource = new JdbcPooledConnectionSource("jdbc:h2:file:" + new File(directory, "database").getAbsolutePath()
                + ";MAX_COMPACT_TIME=0");
        dao = DaoManager.createDao(connectionSource, Setting.class);
        // Later starts find the table and keep its rows.
        TableUtils.createTableIfNotExists(connectionSource, Setting.class);
    }

    public ConnectionSource getConnectionSource() {
        return connectionSource;
    }

    public Map<String, String> getAll() throws SQLException {
        Map<String, String> settings = new HashMap<>();
        for (Setting setting : dao.queryForAll()) {
            settings.put(setting.key, setting.value);
        }
        return settings;
    }

    public void save(String key, String value) throws SQLException {
        // createOrUpdate inserts a new key or replaces the value of an existing one.
        dao.createOrUpdate(new Setting(key, value));
    }

    public void delete(String key) throws SQLException {
        // A key with no row deletes nothing.
        dao.deleteById(key);
    }

    /**
     * Closing here ends the connections of every table opened through getConnectionSource.
     */
    @PreDestroy
    void close() throws Exception {
        connectionSource.close();
    }

    @DatabaseTable(tableName = "settings")
    static class Setting {
        @DatabaseField(id = true, columnName = "setting_key")
        String key;

        @DatabaseField(columnName = "setting_value", dataType = DataType.LONG_STRING)
        String value;

        /**
         * Used by ORMLite to build rows read from the table.
         */
        Setting() {
        }

        Setting(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
