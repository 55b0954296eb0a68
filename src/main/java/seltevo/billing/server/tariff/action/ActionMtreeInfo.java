/*
 * Looks up the title of the tariff plan whose tree is the parent of a given module tree node and
 * returns it as a "ref" attribute on the response root. The node is found by a positive "id"
 * request parameter, and a node with no such parent sets no attribute.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionMtreeInfo
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // A missing parameter defaults to -1, so both absence and zero or negative values are
        // rejected.
        int id = getIntParameter( "id", -1 );
        if( id <= 0 )
            throw new BGIllegalArgumentException();

        // The join pairs the node's parent_tree with tariff_plan.tree_id, and rows whose
        // parent_tree is 0 are excluded.
        String query = "SELECT tariff_plan.title FROM module_tariff_tree "+
                       "INNER JOIN tariff_plan ON module_tariff_tree.parent_tree=tariff_plan.tree_id "+
                       "WHERE module_tariff_tree.id=? AND module_tariff_tree.parent_tree!=0";

        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, id );
        ResultSet rs = ps.executeQuery();
        // Only the first matching row is used, and with no row the response stays without "ref".
        if( rs.next() )
            rootNode.setAttribute( "ref", "Тарифный план '" + rs.getString( 1 ) + "'" );
        rs.close();
        ps.close();
    }
}
