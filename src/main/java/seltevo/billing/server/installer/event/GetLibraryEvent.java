/*
 * Queue event that asks for one library by file name and carries its bytes back in data, which the
 * responder fills through setData.
 */
package seltevo.billing.server.installer.event;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.EventType;
import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
@EventType( deliveryMode = 1 )
public class GetLibraryEvent
    extends QueueEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetLibraryEvent.class );

    @XmlAttribute
    private String libName;

    private byte[] data;

    /**
     * No-argument constructor for reflective creation such as JAXB unmarshalling; code that builds
     * a request uses the name constructor.
     */
    @SuppressWarnings( "unused" )
    protected GetLibraryEvent() {
    }

    public GetLibraryEvent( String libName ) {
        this.libName = libName;
    }

    /**
     * Null until a responder has set it.
     */
    public byte[] getData() {
        return data;
    }

    public void setData( byte[] data ) {
        this.data = data;
    }

    public String getLibName() {
        return libName;
    }
}
