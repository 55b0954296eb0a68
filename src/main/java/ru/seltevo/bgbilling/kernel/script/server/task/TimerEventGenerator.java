/*
 * Scheduled task that publishes a TimerEvent with the configured flag for each contract active on
 * the task's operating date. The contract set can be narrowed by the cids id list and by the gids
 * group masks; the SQL is assembled on each run and read from a slave connection.
 */
package ru.seltevo.bgbilling.kernel.script.server.task;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.TimerEvent;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class TimerEventGenerator extends TaskBase {

    private int flag = 0;
    private String cids;
    private String gids;

    @Override
    public String getDescription() {
        return defaultDescription
                + "Задача генерации событий по таймеру. "
                + "Коды договоров: " + cids
                + ". Группы договоров: " + gids
                + ". Флаг: " + flag + ".";
    }

    @Override
    protected boolean initTask() {
        flag = taskSetup.getInt("flag", -1);
        // A flag of zero or less, including the missing-setting default of -1, stops the task from
        // starting.
        if (flag <= 0) {
            log.error("Param flag not defined!");
            return false;
        }
        cids = taskSetup.get("cids", null);
        gids = taskSetup.get("gids", null);
        return true;
    }

    @Override
    protected void executeTask() {
        Connection conSlave = setup.getDBSlaveConnectionFromPool();
        try {
            // A null date1 or date2 counts as open-ended, so a contract with no end date stays
            // active.
            String query = "SELECT id FROM contract WHERE (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";
            if (Utils.notBlankString(cids)) {
                // only numeric ids go into the query
                StringBuilder ids = new StringBuilder();
                for (String cid : cids.split(",")) {
                    // Each entry is parsed as a number before joining; a non-numeric entry throws
                    // NumberFormatException, which is logged at the catch below and no events are
                    // published.
                    ids.append(ids.length() > 0 ? "," : "").append(Long.parseLong(cid.trim()));
                }
                query += " AND id IN  (" + ids + ")";
            }
            if (Utils.notBlankString(gids)) {
                query += " AND (";
                for (String gid : gids.split(",")) {
                    long mask = Long.parseLong(gid.trim());
                    // Each entry is a bit mask; gids "4,8" yields " AND ( gr&4=4 OR gr&8=8 OR 0=1
                    // )", matching contracts having every bit of at least one mask.
                    query += " gr&" + mask + "=" + mask + " OR";
                }
                // The false term closes the trailing OR left by the loop.
                query += " 0=1 )";
            }
            PreparedStatement ps = conSlave.prepareStatement(query);
            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(getOperatingTime()));
            // Both bounds use the same operating date.
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(getOperatingTime()));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // One event is published per contract id, in result-set order.
                EventProcessor.getInstance().publish(new TimerEvent(rs.getInt(1), flag));
            }
            return;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return;
        } finally {
            ServerUtils.closeConnection(conSlave);
        }
    }
}
