/*
 * Records which user touched which contract's password and when, in the log_contract_pswd table,
 * and pages through those records for a single contract. Writes are single inserts, and reads fill
 * a caller-supplied SearchResult using the page and list it already holds. Updates through the
 * base class do nothing.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.common.model.AbstractDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ContractPasswordLogDao extends AbstractDao<ContractPasswordLogItem>
{

    private static final String TABLE_LOG_CONTRACT_PSWD = "log_contract_pswd";

    public ContractPasswordLogDao( Connection con )
    {
        super( con, 0, TABLE_LOG_CONTRACT_PSWD );
    }

    /**
     * A null item is silently ignored. A SQL failure is wrapped in BGException.
     */
    public void addContractPasswordLogItem( ContractPasswordLogItem item ) throws BGException
    {
        if( item != null )
        {
            try
            {
                PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tableName + " SET " + "dt=?, uid=?, cid=?" );

                // The item's date is converted to a JDBC timestamp; uid and cid are stored as
                // plain integers.
                ps.setTimestamp( 1, TimeUtils.convertDateToTimestamp( item.getDatetime() ) );
                ps.setInt( 2, item.getUserId() );
                ps.setInt( 3, item.getContractId() );

                ps.executeUpdate();
                ps.close();
            }
            catch( SQLException e )
            {
                throw new BGException( e );
            }
        }
    }

    /**
     * A null searchResult does nothing. Otherwise its list is appended to, not cleared, and its
     * page supplies the LIMIT and receives the total row count.
     */
    public void searchContractPasswordLogItemByContractId( SearchResult<ContractPasswordLogItem> searchResult, int contractId,
            List<String> sortFields ) throws BGException
    {
        if( searchResult != null )
        {
            Page page = searchResult.getPage();
            List<ContractPasswordLogItem> list = searchResult.getList();

            try
            {
                // contractId is an int, so concatenating it into the WHERE clause cannot change
                // the query's shape. The LEFT JOIN keeps log rows whose uid has no matching user.
                // dt and userName are passed to getSQLOrder along with sortFields.
                StringBuilder query = new StringBuilder()
                    .append( "SELECT " ).append( "SQL_CALC_FOUND_ROWS " ).append( "log.*, " ).append( "user.name AS userName" ).append( " FROM " )
                    .append( tableName ).append( " AS log " ).append( "LEFT JOIN " ).append( "user" ).append( " ON " ).append( "user" ).append( ".id=log.uid" )
                    .append( " WHERE " ).append( "cid=" ).append( contractId ).append( getSQLOrder( sortFields, new String[] { "dt", "userName" } ) )
                    .append( page.sqlLimit() );

                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery( query.toString() );

                while( rs.next() )
                {
                    // Each row is mapped by getFromRS, which reads only dt, cid and uid.
                    list.add( getFromRS( rs ) );
                }

                rs.close();
                st.close();

                // SQL_CALC_FOUND_ROWS makes MySQL count every match while ignoring LIMIT. That
                // count belongs to the connection's last query, so processFoundRows must run on
                // the same connection, right after this select.
                page.processFoundRows( con );
            }
            catch( SQLException e )
            {
                throw new BGException( e );
            }
        }
    }

    @Override
    protected ContractPasswordLogItem getFromRS( ResultSet rs ) throws SQLException
    {
        ContractPasswordLogItem item = new ContractPasswordLogItem();
        // Timestamps are read as stored, and a NULL dt gives a null date.
        item.setDatetime( rs.getTimestamp( "dt" ) );
        item.setContractId( rs.getInt( "cid" ) );
        item.setUserId( rs.getInt( "uid" ) );
        return item;
    }

    @Override
    protected void updateImpl( ContractPasswordLogItem b ) throws BGException, SQLException
    {
        //not implemented
    }
}
