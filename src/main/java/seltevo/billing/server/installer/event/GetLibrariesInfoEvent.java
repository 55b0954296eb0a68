/*
 * Queue event that carries the list of application libraries between processes. The requester
 * sends it with an empty list, and the responder replaces that list through setLibList.
 */
package seltevo.billing.server.installer.event;

import seltevo.billing.server.installer.library.LibraryInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.EventType;
import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
@EventType( deliveryMode = 1 )
public class GetLibrariesInfoEvent
    extends QueueEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetLibrariesInfoEvent.class );

    @XmlElementWrapper
    private List<LibraryInfo> libList;

    /**
     * Starts with an empty list rather than null, so getLibList can be iterated even when no
     * responder has filled it.
     */
    public GetLibrariesInfoEvent() {
        libList = new ArrayList<LibraryInfo>();
    }

    public List<LibraryInfo> getLibList() {
        return libList;
    }

    public void setLibList( List<LibraryInfo> libs ) {
        this.libList = libs;
    }
}
