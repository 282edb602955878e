// Stand-in for the help-desk server: build flags of conf/product.conf, the licence's product (from the
// refusing licence stand-in), local authentication, the administrator and the date and time formats.
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.tools.prevalent.Wield;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();
    private static final String DATE_FORMAT = "MMM d, yyyy";
    private static final String TIME_FORMAT = "hh:mm a";

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    public boolean isServiceDeskBuild() throws Exception {
        return Boolean.parseBoolean(productConf().getProperty("servicedeskbuild", "false").trim());
    }

    public boolean isAssetBuild() throws Exception {
        return Boolean.parseBoolean(productConf().getProperty("assetbuild", "false").trim());
    }

    /** Whether the module is named in product.conf's comma-separated "modules". */
    public boolean isModuleEnabled(String module) throws Exception {
        return Arrays.stream(productConf().getProperty("modules", "").split(","))
                .anyMatch(m -> m.trim().equalsIgnoreCase(module));
    }

    /** Whether the licence is for the managed-service-provider edition (its product name ends in "- MSP"). */
    public static boolean isMSPLicense() {
        String product = Wield.getInstance().getProductName();
        return product != null && product.endsWith("- MSP");
    }

    /** The family's other product: a licensed product that is not a service desk. */
    public static boolean isSCPLicense() {
        String product = Wield.getInstance().getProductName();
        return product != null && !product.contains("ServiceDesk");
    }

    /** On unless GlobalConfig Authentication/LocalAuthentication turns it off. */
    public boolean isLocalAuthenticationEnabled() throws Exception {
        return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("LocalAuthentication", "Authentication"));
    }

    /** The administrator's user id (the user whose login name is administrator), null when absent. */
    public Long getUserId() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT USERID FROM SDUser WHERE NAME = ?")) {
            ps.setString(1, "administrator");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    public static String getDateFormatForUser(Long userId) {
        return DATE_FORMAT;
    }

    /** The time as the user reads it (date and time format, time zone), or the default when there is none. */
    public static String getTimeAsString(Long userId, Long time, String defaultValue) {
        if (time == null || time <= 0) {
            return defaultValue;
        }
        SimpleDateFormat format = new SimpleDateFormat(getDateFormatForUser(userId) + " " + TIME_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
        return format.format(new Date(time));
    }

    private Properties productConf() throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(SDDataManager.getInstance().getConfDir(), "product.conf"))) {
            props.load(in);
        }
        return props;
    }
}
