/*
 * Event about a change of tariff tree treeId in a module, sent with Event.CONTRACT_GLOBAL in place
 * of a contract id. The tree id is exposed as an XML attribute, and the no-argument constructor
 * used for XML binding leaves it 0.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.event;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class TariffTreeModifiedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TariffTreeModifiedEvent.class );

    @XmlAttribute
    private int treeId;

    public TariffTreeModifiedEvent()
    {
    }

    public TariffTreeModifiedEvent( int moduleId, int treeId, int userId )
    {
        super( moduleId, Event.CONTRACT_GLOBAL, userId );
        this.treeId = treeId;
    }

    public int getTreeId()
    {
        return treeId;
    }
}
