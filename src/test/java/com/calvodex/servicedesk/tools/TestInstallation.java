package com.calvodex.servicedesk.tools;

import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.stream.Stream;

/**
 * Shared test support: a fresh copy of the sample installation (stubs/home) on the test database
 * (system property sdp.test.db, default servicedesk), after the host's first start.
 */
public final class TestInstallation {

    private static final String URL = "jdbc:postgresql://localhost:55432/";

    private TestInstallation() {
    }

    public static String database() {
        return System.getProperty("sdp.test.db", "servicedesk");
    }

    /** Copies stubs/home to a new temporary folder, empties the test database and runs the first start there. */
    public static Path fresh() throws Exception {
        Path source = Paths.get(System.getProperty("user.dir"), "stubs", "home");
        Path root = Files.createTempDirectory("sdp-home-");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = root.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Path params = root.resolve("conf").resolve("database_params.conf");
        String text = new String(Files.readAllBytes(params), StandardCharsets.UTF_8);
        text = text.replaceAll("(?m)^url=.*$", "url=" + URL + database());
        Files.write(params, text.getBytes(StandardCharsets.UTF_8));
        String home = root.toAbsolutePath() + File.separator;
        System.setProperty("server.home", home);
        System.setProperty("server.dir", home);

        ConnectionUtil.shutDownDB();
        try (Connection con = db(); Statement stmt = con.createStatement()) {
            // connections an earlier test left open would hold locks on the tables
            stmt.execute("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = current_database() AND pid <> pg_backend_pid()");
            stmt.execute("DROP SCHEMA public CASCADE");
            stmt.execute("CREATE SCHEMA public");
            stmt.execute("CREATE EXTENSION IF NOT EXISTS pgcrypto");
        }
        ConnectionUtil.stopDBServer = false;
        SDDataManager.setStandAlone(false);
        CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
        PersistenceInitializer.resetMickey(true);
        // BackupUtil keeps the root of the installation it was first made for.
        Field backupUtil = BackupUtil.class.getDeclaredField("backupUtil");
        backupUtil.setAccessible(true);
        backupUtil.set(null, null);
        BackUp.isdbMigration = false;
        Starter.main(new String[0]);
        return root;
    }

    /** A connection to the test database. */
    public static Connection db() throws Exception {
        return DriverManager.getConnection(URL + database(), "sdpadmin", "sdpadmin");
    }
}
