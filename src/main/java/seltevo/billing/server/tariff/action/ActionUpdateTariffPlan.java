/*
 * Overwrites one tariff_plan row from request parameters: its title, the actual flag, a group
 * bitmask, face and pattern. The group bitmask is built from the listed group numbers. When tpid
 * is negative or title or values is absent, nothing is written and no error is raised.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ActionUpdateTariffPlan
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int tpid = getIntParameter( "tpid", -1 );
        int tpused = getIntParameter( "tpused", 0 );
        String title = getParameter( "title" );
        String values = getParameter( "values" );
        int face = getIntParameter( "face", 0 );
        String mask = getParameter( "mask" );

        // All three checks must hold, and a request missing any of them returns silently without
        // touching the table.
        if( tpid >= 0 && title != null && values != null )
        {
            // each listed group number sets its bit in the group mask
            long groups = 0L;
            long pattern = 1L;
            List<String> valuesList = Utils.toList( values );
            for( int i = 0; i < valuesList.size(); i++ )
            {
                // The pattern is reset on each pass so that each group number shifts a fresh
                // single bit rather than the previous one.
                pattern = 1L;
                // For example, values listing 0 and 3 give 1 | 8 = 9; Java takes long shift counts
                // modulo 64, so group 64 lands on bit 0.
                pattern <<= Utils.parseInt( valuesList.get( i ) );
                groups = groups | pattern;
            }

            String query = "UPDATE tariff_plan SET title=?, actual=?, gr=?, face=?, pattern=?  WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setString( 1, title );
            // The "tpused" parameter, defaulting to 0, is what ends up in the actual column.
            ps.setInt( 2, tpused );
            ps.setLong( 3, groups );
            ps.setInt( 4, face );
            ps.setString( 5, mask );
            ps.setInt( 6, tpid );
            ps.executeUpdate();
            ps.close();
        }
    }
}
