package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.event.ErrorReturnableEvent;
import ru.seltevo.bgbilling.kernel.event.LocalEvent;

/**
 * Событие возникает перед изменением объекта оплаты с возможностью влиять на принятие изменения.
 * 
 */
@Deprecated
@XmlRootElement
public class PaymentChangingEvent
    extends LocalEvent
    implements ErrorReturnableEvent
{
    private Payment payment;

    private String error;

    /**
     * Takes the contract id from the payment, so the payment must not be null.
     */
    public PaymentChangingEvent( int userId, Payment payment )
    {
        super( 0, payment.getContractId(), userId );
        this.payment = payment;
    }

    /**
     * @return обрабатываемый платеж.
     */
    public Payment getPayment()
    {
        return payment;
    }

    /**
     * @return message of reason for which the event was rejected that may be passed to client.
     */
    @Override
    public String getError()
    {
        return error;
    }

    /**
     * @param error message of reason for which the event should be rejected.
     */
    public void setError( String error )
    {
        this.error = error;
    }
}
