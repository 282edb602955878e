package com.adventnet.servicedesk.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Backup checks on the installation's database.
 */
public class SDBackUp {

    /**
     * True when GlobalConfig marks the endpoint-management product as configured (parameter
     * UEM_CONFIGURED of category UEM set to true); its data is backed up and restored on its own.
     */
    public boolean isUEMProductConfiguredAtDB() throws Exception {
        try (Connection con = ConnectionUtil.getConnection(ConnectionUtil.getActiveDBServer());
             PreparedStatement ps = con.prepareStatement("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = ? AND CATEGORY = ?")) {
            ps.setString(1, "UEM_CONFIGURED");
            ps.setString(2, "UEM");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && "true".equalsIgnoreCase(String.valueOf(rs.getString(1)).trim());
            }
        }
    }
}
