/*
 * Base for processors that read one hour of one source's rows from the daily log table
 * data_log_<mid>_<yyyyMMdd>. The constructor runs the query at once and leaves the cursor in rs
 * for subclasses. rs stays null when the table does not exist or the query throws, since the error
 * is only printed.
 */
package seltevo.billing.server.load;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.load.bean.Source;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Парсер базового процессора <br>
 */
public abstract class DBProcessIn
    extends ProcessIn
{
    /**
     * Имя таблицы <br>
     */
    protected String tableName;

    protected ResultSet rs;

    public DBProcessIn( Setup setup, Source source, Calendar hour, Connection con )
    {
        super( setup, source, hour );

        StringBuffer tableName = new StringBuffer( "data_log_" );
        tableName.append( source.getMid() );
        tableName.append( "_" );
        tableName.append( TimeUtils.format( hour, "yyyyMMdd" ) );

        this.tableName = tableName.toString();

        if( ServerUtils.tableExists( con, this.tableName ) ) {
            try {
                // getColumns and getOrder are called from this constructor, before subclass fields
                // are initialised, so overrides must not rely on those fields. getOrder's result
                // follows the WHERE clause directly, so it must be a whole clause or empty.
                String query = "SELECT " + getColumns() + " FROM " + this.tableName + " WHERE hh=? AND source_id=? " + getOrder();
                PreparedStatement psSelect = con.prepareStatement( query );
                psSelect.setInt( 1, hour.get( Calendar.HOUR_OF_DAY ) );
                psSelect.setInt( 2, source.getId() );
                rs = psSelect.executeQuery();
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    protected String getOrder()
    {
        return "";
    }

    protected abstract String getColumns();
}
