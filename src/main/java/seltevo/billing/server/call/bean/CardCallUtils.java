/*
 * Creates a login for a contract from a card and logs that creation, using a shared JDBC
 * connection and a module id that picks the per-module login table. The contract is looked up, its
 * login row is inserted with the contract's dates, the generated id is read back and then written
 * to the login log.
 */
package seltevo.billing.server.call.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.card.bean.Card;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.Connection;
import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class CardCallUtils
{
    /**
     * Appended to the table name, so mid 3 writes into user_login_3.
     */
    private int mid = -1;

    private Connection con;

    public CardCallUtils( Connection con, int mid )
    {
        this.con = con;
        this.mid = mid;
    }

    public int createLogin( int cid, Card card, int sessionCount )
    {
        int id = -1;
        // Only cards with status 1 or 2 go on; a null card or any other status returns -1 without
        // touching the database.
        if( card != null && ( card.getStatus() == 2 || card.getStatus() == 1 ) )
        {
            String query = null;
            PreparedStatement ps = null;

            Contract contract = new ContractManager( con ).getContractById( cid );
            if( contract != null )
            {
                try
                {
                    query = "INSERT INTO user_login_" + mid
                            + " ( cid, login, pswd, date1, date2, comment, session ) "
                            + "VALUES ( ?, ?, ?, ?, ?, ?, ? )";

                    ps = con.prepareStatement( query );

                    ps.setInt( 1, contract.getId() );
                    // The card code becomes the login and its PIN the password.
                    ps.setInt( 2, card.getCardCode() );
                    ps.setString( 3, card.getCardPinCode() );
                    ps.setDate( 4, TimeUtils.convertDateToSqlDate( contract.getDateFrom() ) );
                    ps.setDate( 5, TimeUtils.convertDateToSqlDate( contract.getDateTo() ) );
                    ps.setString( 6, "Card N " + card.getId() );
                    ps.setInt( 7, sessionCount );

                    ps.executeUpdate();

                    // Read straight after the insert on the same connection, before the log
                    // insert, so it picks up this login row's id.
                    id = ServerUtils.lastInsertId( con );

                    // Closed here because ps is reused next and the finally block only closes the
                    // last statement.
                    ps.close();

                    query = "INSERT INTO log_login_pswd VALUES ( NOW(), 0, ?, ? )";

                    ps = con.prepareStatement( query );
                    
                    ps.setInt( 1, mid );
                    ps.setInt( 2, id );

                    ps.executeUpdate();
                }
                catch( Exception ex )
                {
                    // Failure before the id is read leaves -1; a failed log insert still returns
                    // the new id.
                    ex.printStackTrace();
                }
                finally
                {
                    if( ps != null )
                    {
                        try
                        {
                            ps.close();
                        }
                        catch( Exception ex )
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        return id;
    }
}
