/*
 * Carries a Charge as a queued event, keyed by the charge's contract id and the acting user id;
 * the data sits in one field set by the public constructor and read back through getCharge.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие возникает когда происходит расчет/перерасчет договоров.
 */
@XmlRootElement
public class ChargeEvent
    extends QueueEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ChargeEvent.class );

    private Charge charge;

    protected ChargeEvent()
    {
    }

    public ChargeEvent( int userId, Charge charge )
    {
        // Reads the contract id from charge before storing it, so a null charge throws
        // NullPointerException here.
        super( 0, charge.getContractId(), userId );
        this.charge = charge;
    }

    /**
     * @return charge attribute.
     */
    public Charge getCharge()
    {
        return charge;
    }

    /**
     * @return value = 2
     */
    @Override @Deprecated
    public int getTypeId()
    {
        return 2;
    }
}
