/*
 * Holds an action's numeric id from its "id" attribute and a display title. The title is built
 * from the "title" attributes of the element and its enclosing action, service and group elements,
 * outermost first, joined by " - ".
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.Utils;

public class ModuleAction
{
    /** Идентификатор действия */
    final int id;

    /** Путь действия */
    final String title;

    ModuleAction(Element action)
    {
        this.id = Utils.parseInt( action.getAttribute( "id" ) );

        StringBuilder sb = new StringBuilder( 100 );
        for( Node curr = action;
             curr != null && ( "action".equals( curr.getNodeName() ) || "service".equals( curr.getNodeName() ) ) || "group".equals( curr.getNodeName() );
             curr = curr.getParentNode() ) {
            if( curr.getNodeType() == Node.ELEMENT_NODE ) {
                sb.insert( 0, ( (Element) curr ).getAttribute( "title" ) );
                sb.insert( 0, " - " );
            }
        }
        // Drops the leading separator. For example, a group "Contracts" holding an action "View"
        // builds " - Contracts - View", which becomes "Contracts - View".
        if( sb.length() > 3 ) {
            this.title = sb.substring( 3, sb.length() );
        } else {
            this.title = sb.toString();
        }
    }

    public int getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }
}
