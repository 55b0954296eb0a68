/*
 * Carries a snapshot of one RADIUS authentication to its listeners. The constructor copies the
 * session's contract, login, error code and user name when the event is created. It also stores
 * the log record id and the request and response packets. Reassigning session fields afterwards
 * does not change the event.
 */
package ru.seltevo.bgbilling.modules.call.processor.event;

import seltevo.billing.server.contract.bean.Contract;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.common.SerialUtils;

/**
 * RADIUS авторизация. Вызывается после RADIUS Access-Request, посланного NAS.
 * <br>Получатель должен реализовать слушателей данного события в App модуле, порядок вызова не определен.<br>
 * 
 */
public class RadiusAuthenticationEvent extends LocalEvent
{
    private final Contract contract;
    private final Object login;
    private final int errorCode;
    private final int logRecordId;
    private final String userName;
    
    private final RadiusPacket request;
    private final RadiusPacket response;
    
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( RadiusAuthenticationEvent.class );

    public RadiusAuthenticationEvent( RadiusSession<?, ?> session, int moduleID, int logRecordId, RadiusPacket request, RadiusPacket response )
    {
        // A session without a contract throws NullPointerException here. The third argument is 0,
        // where other events pass a user id.
        super( moduleID, session.contract.getId(), 0 );
        
        this.contract = session.contract;
        this.login = session.login;
        this.errorCode = session.errorCode;
        this.userName = session.userName;
        this.logRecordId = logRecordId;
        this.request = request;
        this.response = response;
    }
    
    public Contract getContract()
    {
        return contract;
    }

    public Object getLogin()
    {
        return login;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
    
    public int getLogRecordId()
    {
        return logRecordId;
    }
    
    public String getUserName()
    {
        return userName;
    }
    /**
     * RADIUS Access-Request пакет, принятый от NAS.
     */
    public Object getRequest()
    {
        // Both packets are stored as RadiusPacket but returned as Object, so listeners must cast
        // them back.
        return request;
    }
    /**
     * RADIUS сгенерированный пакет, после application событий end.
     */
    public Object getResponse()
    {
        return response;
    }

}
