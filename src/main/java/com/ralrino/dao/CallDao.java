package com.ralrino.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The calls table, kept in the settings database.
 */
@Component
public class CallDao extends BaseDaoImpl<Call, String> {

    private static final Logger LOGGER = Logger.getLogger(CallDao.class);

    private File movedDatabase;

    /**
     * Creates the table when it is missing. A table this build cannot read is written to a CSV
     * file in the data directory and started anew; that file is the moved database.
     */
    public CallDao(SettingDao settingDao, @Value("${data.directory}") String dataDirectory) throws SQLException {
        super(settingDao.getConnectionSource(), Call.class);
        TableUtils.createTableIfNotExists(connectionSource, Call.class);
        try {
            queryBuilder().limit(1L).query();
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            File file = new File(dataDirectory, "calls-" + System.currentTimeMillis() + ".csv");
            queryRaw("CALL CSVWRITE(?, 'SELECT * FROM calls')", file.getAbsolutePath()).getFirstResult();
            TableUtils.dropTable(connectionSource, Call.class, true);
            TableUtils.createTable(connectionSource, Call.class);
            movedDatabase = file;
        }
    }

    /**
     * @param page the page to read, or null for all calls
     * @return a list that may be changed
     */
    public List<Call> getCalls(Page page) throws SQLException {
        if (page == null) {
            return queryForAll();
        }
        return queryBuilder().orderBy(page.order.key, page.order.ascending)
            .offset(page.getNumber() * page.size).limit(page.size).query();
    }

    /**
     * Sets the number of pages of the page and whether more calls follow it.
     */
    public void count(Page page) throws SQLException {
        page.setTotal(countOf());
    }

    public File getMovedDatabase() {
        return movedDatabase;
    }

    public void setMovedDatabase(File movedDatabase) {
        this.movedDatabase = movedDatabase;
    }
}
