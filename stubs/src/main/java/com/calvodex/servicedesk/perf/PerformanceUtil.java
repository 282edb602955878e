// Stand-in for the help-desk server's performance checks: what the installation's logs/ tell of memory
// and connection pool exhaustion, the database statistics schedule, and the pool size of the params file.
package com.calvodex.servicedesk.perf;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PerformanceUtil {

    private static final Logger LOGGER = Logger.getLogger(PerformanceUtil.class.getName());
    static final String STATISTICS_SCHEDULE = "UpdateDBStatisticsSchedule";

    /** Whether a log of the installation records a java.lang.OutOfMemoryError. */
    public static boolean findOOMinWrapper() {
        return logsContain(line -> line.contains("java.lang.OutOfMemoryError"));
    }

    /** Whether a log of the installation records that the pool had no managed connection left. */
    public static boolean findNMCinCD() {
        return logsContain(line -> line.toLowerCase().contains("no managedconnections available"));
    }

    /** Whether a log of the installation records a failed database statistics update. */
    public static boolean getUpdateDbStatisticsError() {
        return logsContain(line -> line.contains("UpdateDBStatistics") && (line.contains("Exception") || line.toLowerCase().contains("failed")));
    }

    /**
     * The database statistics schedule: { "Enabled", "FREQUENCY:WEEK" } from its calendar when its task is
     * enabled (ADMIN_STATUS 3), an empty array otherwise.
     */
    public static String[] getUpdateDBStatisticsDetails() {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT c.REPEAT_FREQUENCY, c.WEEK FROM Schedule s JOIN Task_Input t ON s.SCHEDULE_ID = t.SCHEDULE_ID"
                     + " JOIN Calendar c ON s.SCHEDULE_ID = c.SCHEDULE_ID WHERE s.SCHEDULE_NAME = ? AND t.ADMIN_STATUS = 3")) {
            ps.setString(1, STATISTICS_SCHEDULE);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new String[] { "Enabled", rs.getString(1) + ":" + rs.getString(2) };
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the database statistics schedule", e);
        }
        return new String[0];
    }

    /** The connection pool's maximum size ("maxsize" of conf/database_params.conf), "-" when not set. */
    public static String getCPMaxSize() {
        Properties props = new Properties();
        try {
            props = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read database_params.conf", e);
        }
        return props.getProperty("maxsize", "-").trim();
    }

    private static boolean logsContain(Predicate<String> match) {
        File[] logs = new File(SDDataManager.getInstance().getRootDir(), "logs")
                .listFiles(f -> f.isFile() && (f.getName().endsWith(".log") || f.getName().endsWith(".txt")));
        if (logs == null) {
            return false;
        }
        for (File log : logs) {
            try (BufferedReader reader = Files.newBufferedReader(log.toPath(), StandardCharsets.ISO_8859_1)) {
                if (reader.lines().anyMatch(match)) {
                    return true;
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot read " + log, e);
            }
        }
        return false;
    }
}
