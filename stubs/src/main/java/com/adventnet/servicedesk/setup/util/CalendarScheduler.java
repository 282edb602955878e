// Stand-in for the help-desk server's calendar schedules: a schedule family is on when one of its
// schedules (named with the given prefix) has a task whose ADMIN_STATUS is 3 (enabled).
package com.adventnet.servicedesk.setup.util;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CalendarScheduler {

    public static boolean isScheduleEnabled(String schedulePrefix) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM Schedule s JOIN Task_Input t ON s.SCHEDULE_ID = t.SCHEDULE_ID"
                     + " WHERE s.SCHEDULE_NAME LIKE ? AND t.ADMIN_STATUS = 3")) {
            ps.setString(1, schedulePrefix + "%");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }
}
