/*
 * Queued event carrying the Payment that was deleted, keyed by its contract id and the acting user
 * id; getPaymentId and getPayment both read the one stored payment.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие возникает удалении объекта типа Payment.
 *
 */
@XmlRootElement
public class PaymentDeletedEvent
    extends QueueEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( PaymentDeletedEvent.class );

    private Payment payment;

    protected PaymentDeletedEvent()
    {
    }

    public PaymentDeletedEvent( int userId, Payment payment )
    {
        super( 0, payment.getContractId(), userId );
        this.payment = payment;
    }

    /**
     * @return ид удаляемого платежа.
     *
     * @deprecated use getPayment() instead.
     */
    @Deprecated
    public int getPaymentId()
    {
        // Dereferences the stored payment, so on an instance built by the no-arg constructor and
        // never filled this throws NullPointerException.
        return payment.getId();
    }

    /**
     * @return удаляемый платеж.
     */
    public Payment getPayment()
    {
        return payment;
    }

    /**
     * @return value = 44
     */
    @Override @Deprecated
    public int getTypeId()
    {
        // Fixed type code for this event class.
        return 44;
    }
}
