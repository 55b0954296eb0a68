package seltevo.billing.server.load;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Используется для сохранения общих записей для разборки <br>
 * в таблицы data_log_MID_yyyyMMdd <br>
 */
public abstract class DBLoadOut
    extends LoadOut
{
    /**
     * Имя таблицы <br>
     */
    protected String tableName;

    public DBLoadOut( BaseLoader loader )
    {
        super( loader );

        // Example: mid 3 and hour 2006-12-14 10:00 give table data_log_3_20061214.
        StringBuffer tableName = new StringBuffer( "data_log_" );
        tableName.append( loader.getSource().getMid() );
        tableName.append( "_" );
        tableName.append( TimeUtils.format( loader.getHour(), "yyyyMMdd" ) );

        this.tableName = tableName.toString();
    }

    /**
     * Deletes this source's rows for the loader's hour so a reload does not duplicate them; errors
     * are printed and rethrown as an unchecked exception.
     */
    public void clearDataLog( Connection con )
    {
        try {
            // No table for the day means nothing to clear.
            if( ServerUtils.tableExists( con, tableName ) ) {
                String query = "DELETE FROM " + tableName + " WHERE source_id=? and hh=?";
                PreparedStatement psDeleteLogData = con.prepareStatement( query );
                psDeleteLogData.setInt( 1, loader.getSource().getId() );
                psDeleteLogData.setInt( 2, loader.getHour().get( Calendar.HOUR_OF_DAY ) );
                psDeleteLogData.executeUpdate();
                psDeleteLogData.close();
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
            throw new RuntimeException( e );
        }
    }
}
