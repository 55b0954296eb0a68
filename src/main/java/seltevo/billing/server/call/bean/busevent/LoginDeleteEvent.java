/*
 * Carries the id of a deleted billing login as a bus event; the no-argument constructor serves XML
 * binding, while the other binds the event to a module id with the global contract marker.
 */
package seltevo.billing.server.call.bean.busevent;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Событие на удаление логина биллинга.
 */
@XmlRootElement
public class LoginDeleteEvent extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( LoginDeleteEvent.class );

    private int loginId;

    public LoginDeleteEvent()
    {
    }

    public LoginDeleteEvent( int mid, int lid )
    {
        super( mid, CONTRACT_GLOBAL, 0 );
        this.loginId = lid;
    }

    /**
     * Возвращает id логина
     */
    public int getLoginId()
    {
        return loginId;
    }
}
