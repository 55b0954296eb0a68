/*
 * Loads every row of time_type into TimeType beans through the connection given at construction.
 * The class never closes that connection, and SQL errors propagate to the caller.
 */
package seltevo.billing.server.tariff.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Чтение справочника типов времени (таблица time_type).
 */
public class TimeTypeManger
{
    private final Connection con;

    public TimeTypeManger( Connection con )
    {
        this.con = con;
    }

    /**
     * Все типы времени в порядке кода.
     */
    public List<TimeType> getTypeList()
        throws SQLException
    {
        List<TimeType> result = new ArrayList<TimeType>();

        // Columns are read by position, so the select list must stay in id, title, data order. An
        // empty table gives an empty list.
        PreparedStatement ps = con.prepareStatement( "SELECT id, title, data FROM time_type ORDER BY id" );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            TimeType type = new TimeType();
            type.setId( rs.getInt( 1 ) );
            type.setTitle( rs.getString( 2 ) );
            type.setData( rs.getString( 3 ) );
            result.add( type );
        }
        // The result set and statement are closed only after the loop has read every row.
        rs.close();
        ps.close();

        return result;
    }
}
