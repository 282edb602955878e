// Stand-in for the help-desk server: its SQL Server adapter, which prepares a database for the
// framework's column encryption (master key, certificate and symmetric key).
package com.calvodex.db.adapter.mssql;

import com.zoho.mickey.exception.DataBaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class SDMssqlDBAdapter {

    private static final int MASTER_KEY_NOT_CREATED = 1002;
    private static final int CREATE_MASTER_KEY_FAILED = 1003;
    private static final int OPEN_MASTER_KEY_FAILED = 1004;
    private static final int ASSOCIATE_MASTER_KEY_WITH_SERVICE_MASTER_KEY_FAILED = 1005;
    private static final int CERTIFICATE_NOT_CREATED = 1006;
    private static final int CREATE_CERTIFICATE_FAILED = 1007;
    private static final int CREATE_SYMMETRIC_KEY_FAILED = 1010;
    private static final int ERROR_WHILE_RETRIVING_DATABASE_METADATA = 1015;
    private static final int ERROR_WHILE_CREATING_STATEMENT = 1016;

    private static final String MASTER_KEY = "##MS_DatabaseMasterKey##"; // No I18N
    private static final String CERTIFICATE = "EncryptionCertificate"; // No I18N
    private static final String SYMMETRIC_KEY = "EncryptionSymmetricKey"; // No I18N

    private Properties props = new Properties();

    public void initialize(Properties dbProps) {
        props = dbProps == null ? new Properties() : dbProps;
    }

    /**
     * Creates what is missing of the master key, the certificate and the symmetric key. An
     * existing master key is opened with the configured password when masterkey.open is true.
     */
    public void prepareDatabase(Connection conn) throws DataBaseException {
        String password = props.getProperty("masterkey.password");
        try (Statement stmt = createStatement(conn)) {
            if (!exists(conn, "SELECT 1 FROM sys.symmetric_keys WHERE name = ?", MASTER_KEY)) {
                withPassword(conn, "CREATE MASTER KEY ENCRYPTION BY PASSWORD = ", password, CREATE_MASTER_KEY_FAILED);
                if (!exists(conn, "SELECT 1 FROM sys.symmetric_keys WHERE name = ?", MASTER_KEY)) {
                    throw new DataBaseException(MASTER_KEY_NOT_CREATED, "Master key not created");
                }
                run(stmt, "ALTER MASTER KEY ADD ENCRYPTION BY SERVICE MASTER KEY",
                        ASSOCIATE_MASTER_KEY_WITH_SERVICE_MASTER_KEY_FAILED);
            } else if ("true".equalsIgnoreCase(props.getProperty("masterkey.open"))) {
                withPassword(conn, "OPEN MASTER KEY DECRYPTION BY PASSWORD = ", password, OPEN_MASTER_KEY_FAILED);
            }
            if (!exists(conn, "SELECT 1 FROM sys.certificates WHERE name = ?", CERTIFICATE)) {
                run(stmt, "CREATE CERTIFICATE " + CERTIFICATE + " WITH SUBJECT = 'Column encryption'",
                        CREATE_CERTIFICATE_FAILED);
                if (!exists(conn, "SELECT 1 FROM sys.certificates WHERE name = ?", CERTIFICATE)) {
                    throw new DataBaseException(CERTIFICATE_NOT_CREATED, "Certificate not created");
                }
            }
            if (!exists(conn, "SELECT 1 FROM sys.symmetric_keys WHERE name = ?", SYMMETRIC_KEY)) {
                run(stmt, "CREATE SYMMETRIC KEY " + SYMMETRIC_KEY + " WITH ALGORITHM = AES_256 ENCRYPTION BY CERTIFICATE "
                        + CERTIFICATE, CREATE_SYMMETRIC_KEY_FAILED);
            }
        } catch (SQLException e) {
            throw new DataBaseException(ERROR_WHILE_CREATING_STATEMENT, e.getMessage(), e);
        }
    }

    /** Runs one statement; the driver's exception is passed on as it is. */
    public void execute(Statement stmt, String sql) throws SQLException {
        stmt.execute(sql);
    }

    private static Statement createStatement(Connection conn) throws DataBaseException {
        try {
            return conn.createStatement();
        } catch (SQLException e) {
            throw new DataBaseException(ERROR_WHILE_CREATING_STATEMENT, e.getMessage(), e);
        }
    }

    private static boolean exists(Connection conn, String sql, String name) throws DataBaseException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new DataBaseException(ERROR_WHILE_RETRIVING_DATABASE_METADATA, e.getMessage(), e);
        }
    }

    private static void run(Statement stmt, String sql, int errorCode) throws DataBaseException {
        try {
            stmt.execute(sql);
        } catch (SQLException e) {
            throw new DataBaseException(errorCode, e.getMessage(), e);
        }
    }

    /** Key statements take no parameters, so the bound password is quoted by the server. */
    private static void withPassword(Connection conn, String statement, String password, int errorCode)
            throws DataBaseException {
        String sql = "DECLARE @p NVARCHAR(4000) = ?; " // No I18N
                + "DECLARE @s NVARCHAR(4000) = N'" + statement + "' + N'''' + REPLACE(@p, N'''', N'''''') + N''''; EXEC(@s);"; // No I18N
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, password == null ? "" : password);
            ps.execute();
        } catch (SQLException e) {
            throw new DataBaseException(errorCode, e.getMessage(), e);
        }
    }
}
