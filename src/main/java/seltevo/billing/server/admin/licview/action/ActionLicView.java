/*
 * Builds an XML table with one module element per module name that Temp reports. Each element
 * carries that module's current and maximum contract counts and its formatted availability date.
 */
package seltevo.billing.server.admin.licview.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.admin.licview.Temp;

import java.sql.SQLException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

@ActionConType( 2 )
public class ActionLicView
    extends ActionBase
{

    public void doAction()
        throws DOMException, SQLException
    {

        // create xml output
        Element table = createElement( this.rootNode, "table" );

        // One Temp instance supplies both the name list and every per-name value read in the loop
        // below.
        Temp temp = Temp.getTemp( );

        // list installed modules
        for( String name : temp.getMName( ) )
        {

            Element modl = createElement( table, "module" );
            modl.setAttribute( "curclient", String.valueOf( temp.getMCurrContract( name ) ) );
            modl.setAttribute( "maxclient", String.valueOf( temp.getMMaxContract( name ) ) );
            // The date text comes from TimeUtils.formatDate, so its pattern is set by that helper
            // and not here.
            modl.setAttribute( "dateavail", TimeUtils.formatDate( temp.getMDateAvail( name ) ) );
            modl.setAttribute( "name", name );

        }

    }

}
