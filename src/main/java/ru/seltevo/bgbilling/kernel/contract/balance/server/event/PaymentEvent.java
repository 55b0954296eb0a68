/*
 * Queued event carrying a created or edited Payment plus a flag telling which, keyed by the
 * payment's contract id and the acting user id.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие возникает при создании объекта типа Payment или при редактировании.
 *
 */
@XmlRootElement
public class PaymentEvent
    extends QueueEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( PaymentEvent.class );

    private Payment payment;
    private boolean editMode;

    protected PaymentEvent()
    {
    }

    /**
     * The two-argument form reports a creation: editMode is false here, the same as passing false
     * to the three-argument constructor.
     */
    public PaymentEvent( int userId, Payment payment )
    {
        super( 0, payment.getContractId(), userId );
        this.payment = payment;
        this.editMode = false;
    }

    public PaymentEvent( int userId, Payment payment, boolean editMode )
    {
        // Contract id comes from payment, so a null payment throws before any field is set.
        super( 0, payment.getContractId(), userId );
        this.payment = payment;
        this.editMode = editMode;
    }

    /**
     * @return созданный или измененный платеж.
     */
    public Payment getPayment()
    {
        return this.payment;
    }

    /**
     * @return true если произошло редактирование платежа, false если создание.
     */
    public boolean isEditMode()
    {
        return editMode;
    }

    /**
     * @return value = 1
     */
    @Override @Deprecated
    public int getTypeId()
    {
        // Constant type code, independent of editMode.
        return 1;
    }
}
