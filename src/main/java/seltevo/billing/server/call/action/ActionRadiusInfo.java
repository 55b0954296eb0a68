/*
 * Gathers RADIUS data for one login of module mid into four sections under rootNode: attribute
 * pairs, attribute sets, IP addresses and realm options. doAction calls the four helpers in a
 * fixed order, and each runs one query keyed by lid on its own module-specific table. doAction
 * does no checks of its own; missing parameters reach the helpers as -1.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionRadiusInfo extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int mid = getIntParameter("mid", -1);
        int lid = getIntParameter("lid", -1);

        getAttributes(mid, lid);
        getAttributeSet(mid, lid);
        getIps(mid, lid);
        getRealmOptions(mid, lid);
    }

    /**
     * Each attribute pair row is written twice: once with named attributes and once as f0 to f2
     * for table display.
     */
    protected final void getAttributes(int mid, int lid)
            throws SQLException
    {
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // The id column of radius_pair_ is matched against lid, so pairs belong to a login.
        String query = new StringBuilder("SELECT pair_name, pair_value, pair_realm FROM radius_pair_").append(mid).append(" WHERE id=?").toString();

        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, lid);
        ps.executeQuery();

        ResultSet rs = ps.executeQuery();

        while ( rs.next() )
        {
            Element row = createElement( data, "row" );

            row.setAttribute( "attribute", rs.getString( 1 ) );
            row.setAttribute( "value", rs.getString( 2 ) );
            row.setAttribute( "realm", rs.getString( 3 ) );

            row.setAttribute( "f0", rs.getString( 1 ) );
            row.setAttribute( "f1", rs.getString( 2 ) );
            row.setAttribute( "f2", rs.getString( 3 ) );
        }
        rs.close();
        ps.close();
    }

    /**
     * Lists the attribute sets assigned to the login, with each set's title taken from module
     * setup rather than the database.
     */
    protected final void getAttributeSet(int mid, int lid)
            throws SQLException
    {
        Element table = createElement(rootNode, "set_table");
        Element data = createElement(table, "data");

        String query = new StringBuilder("SELECT id, set_id, realm FROM radius_pair_set_").append(mid).append(" WHERE id=?").toString();

        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, lid);
        ps.executeQuery();

        ResultSet rs = ps.executeQuery();

        while ( rs.next() )
        {
            Element row = createElement( data, "row" );

            row.setAttribute( "id", rs.getString( 1 ) );
            int setId = rs.getInt( 2 );
            row.setAttribute( "setId", String.valueOf(setId) );
            // The title key is built from the set id; for example, setId 4 reads attrset.4.title,
            // and a missing key yields the null default.
            row.setAttribute( "setTitle", moduleSetup.get(new StringBuilder("attrset.").append(setId).append(".title").toString(),  null ) );
            row.setAttribute( "realm", rs.getString( 3 ) );
        }
        rs.close();
        ps.close();
    }

    /**
     * Lists the addresses assigned to the login, each with its realm.
     */
    protected final void getIps(int mid, int lid)
            throws SQLException
    {
        Element table = createElement(rootNode, "address");
        Element data = createElement(table, "data");

        String query = new StringBuilder("SELECT id, ip, realm FROM radius_pair_ip_").append(mid).append(" WHERE id=?").toString();

        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, lid);
        ps.executeQuery();

        ResultSet rs = ps.executeQuery();

        while ( rs.next() )
        {
            Element row = createElement( data, "row" );

            row.setAttribute( "id", rs.getString( 1 ) );
            // Addresses are stored as numbers and turned into dotted text by IPUtils.
            row.setAttribute( "ip", IPUtils.convertLongIpToString( rs.getLong( 2 ) ) );
            row.setAttribute( "realm", rs.getString( 3 ) );
        }
        rs.close();
        ps.close();
    }

    /**
     * Reads the login's realm mode and realm group from the module's user_login_ table.
     */
    protected final void getRealmOptions(int mid, int lid)
            throws SQLException
    {
        String query = new StringBuilder("SELECT rp_mode, realm_group FROM user_login_").append(mid).append(" WHERE id=?").toString();
        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, lid );
        ResultSet rs = ps.executeQuery();
        // realmOptions is created only when a row exists, unlike the other sections, which always
        // add their table even when it is empty.
        if ( rs.next() )
        {
            Element realmOptions = createElement( rootNode, "realmOptions" );

            realmOptions.setAttribute( "rp_mode", rs.getString( 1 ) );
            realmOptions.setAttribute( "realm_group", rs.getString( 2 ) );
        }
        rs.close();
        ps.close();
    }
}
