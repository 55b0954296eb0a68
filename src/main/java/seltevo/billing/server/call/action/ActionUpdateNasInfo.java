/*
 * Creates or updates one NAS in the module's nas_ table, then publishes NasListModifiedEvent for
 * the module and the acting user. An id of 0 inserts and a positive id updates. Both statements
 * bind the same ten columns in the same order, and the update adds id as the eleventh parameter.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.call.server.event.NasListModifiedEvent;

/**
 * Изменение свойств NAS.
 */
public class ActionUpdateNasInfo extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", 0);
        int mid = getIntParameter("mid", -1);
        String title = getParameter("title");
        String secret = getParameter("secret");
        // The address text is turned into a number with 0 as the fallback. An empty or unparsable
        // address therefore gives 0 and is rejected by the addr <= 0 check.
        long addr = IPUtils.convertStringIPtoLong(getParameter("addr", ""), 0L);
        Date date1 = getDateParameter("date1");
        Date date2 = getDateParameter("date2");
        String comment = getParameter("comment");
        int config = getIntParameter("config", -1);
        String common_config = getParameter("common_config", "");
        String script = getParameter("script", "");

        // Bad input throws here instead of returning quietly. The dates, config (default -1),
        // common_config and script are not checked.
        if (id < 0 || title == null || secret == null || addr <= 0 || mid < 0 || comment == null)
            throw new BGIllegalArgumentException();

        PreparedStatement ps;
        String query;

        // vendor is read after validation and defaults to 0.
        int vendor = getIntParameter("vendor", 0);

        // A negative id has already been rejected, so only 0 and positive ids reach this branch.
        if (id == 0)
        {
            query = new StringBuilder("INSERT INTO nas_").append(mid).append(" ")
                    .append("( identifier, secret, ipaddr, ")
                    .append(" date1, date2, comment, config_id, common_config_id, vendor, script  ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )").toString();

            ps = con.prepareStatement(query);
            ps.setString(1, title);
            ps.setString(2, secret);
            ps.setLong(3, addr);
            ps.setDate(4, TimeUtils.convertDateToSqlDate(date1));
            ps.setDate(5, TimeUtils.convertDateToSqlDate(date2));
            ps.setString(6, comment);
            ps.setInt(7, config);
            // common_config is stored as raw text; the NAS detail view parses it back into ids
            // with Utils.toIntegerSet.
            ps.setString(8, common_config);
            ps.setInt(9, vendor);
            ps.setString(10, script);
            ps.executeUpdate();
            ps.close();
        }
        else
        {
            // identifier takes the title parameter, which the detail view returns as its title
            // attribute.
            query = new StringBuilder("UPDATE nas_").append(mid).append(" SET identifier=?, secret=?, ipaddr=?, ")
                .append("date1=?, date2=?, comment=?, config_id=?, common_config_id=?, vendor=?, script=? WHERE id=?").toString();

            ps = con.prepareStatement(query);
            ps.setString(1, title);
            ps.setString(2, secret);
            ps.setLong(3, addr);
            ps.setDate(4, TimeUtils.convertDateToSqlDate(date1));
            ps.setDate(5, TimeUtils.convertDateToSqlDate(date2));
            ps.setString(6, comment);
            ps.setInt(7, config);
            ps.setString(8, common_config);
            ps.setInt(9, vendor);
            ps.setString(10, script);
            ps.setInt(11, id);
            ps.executeUpdate();
            ps.close();
        }

        // The event is published only after the write has completed. A failure to publish is
        // logged, not rethrown, so the saved change stands and the request still succeeds.
        try
        {
            EventProcessor.getInstance().publish(new NasListModifiedEvent(mid, userID.intValue()));
        }
        catch (BGException ex)
        {
            log.error(ex.getMessage(), ex);
        }


    }
}
