// Stand-in for the help-desk server's high-availability settings: HAConfig values by category.
package com.zoho.servicedesk.util;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SDPHAUtil {

    private static final SDPHAUtil INSTANCE = new SDPHAUtil();

    public static SDPHAUtil getInstance() {
        return INSTANCE;
    }

    /** The PARAMVALUE of the HAConfig row of the category, or null when there is none. */
    public String getHAConfigValue(String category) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT PARAMVALUE FROM HAConfig WHERE CATEGORY = ?")) {
            ps.setString(1, category);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
