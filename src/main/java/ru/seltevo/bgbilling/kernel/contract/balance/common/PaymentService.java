package ru.seltevo.bgbilling.kernel.contract.balance.common;

import java.math.BigDecimal;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.common.model.Period;

/**
 * Web service for payments and payment types; list methods return the total sum through the OUT
 * holder.
 */
@WebService
public interface PaymentService
{

    /**
     * Возвращает платеж по его идентификатору
     * @param paymentId - идентификатор платежа
     * @throws BGException
     */
    Payment paymentGet( @WebParam(name = "paymentId") int paymentId)
            throws BGException;

    /**
     * Возвращает список платежей
     * @param contractId - id договора
     * @param period - период
     * @param members - запрашиваемые колонки ресурсов
     * @param holderTotalSum - ссылка на общую сумму
     * @throws BGException
     */
    List<Payment> paymentList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period, @WebParam(name = "members") int members,
            @WebParam(name = "holderTotalSum", mode = WebParam.Mode.OUT) Holder<BigDecimal> holderTotalSum)
            throws BGException;

    /**
     * Deletes a payment by id; BGMessageException carries a message for the user when deletion is
     * refused.
     */
    int paymentDelete( @WebParam(name = "paymentId") int paymentId)
            throws BGException, BGMessageException;

    /**
     * Creates or changes a payment; distribution is passed as a string and the result is a list of
     * ids.
     */
    List<Integer> paymentUpdate( @WebParam(name = "payment") Payment payment, @WebParam(name = "distribution") String distribution)
            throws BGException, BGMessageException;

    /**
     * Возвращает тип платежа по его идентификатору
     * @throws BGException
     */
    PaymentType paymentTypeGet( @WebParam(name = "paymentTypeId") int paymentTypeId)
            throws BGException;

    /**
     * Возвращает список всех типов платежей
     * @param editable признак запрета редактирования
     * @param type тип платежа
     * @throws BGException
     */
    List<PaymentType> paymentTypeList( @WebParam(name = "editable") Integer editable, @WebParam(name = "type") Integer type)
            throws BGException;

    /**
     * Returns payment type tree.
     *
     * @param editable payment type editable state
     * @param showEmptyRoot show empty branches
     * @throws BGException
     */
    PaymentTypeItem paymentTypeTree( @WebParam(name = "editable") int editable, @WebParam(name = "showEmptyRoot") boolean showEmptyRoot)
            throws BGException;

    /**
     * Изменяет тип платежа
     * @throws BGException
     */
    int paymentTypeUpdate( @WebParam(name = "paymentType") PaymentType paymentType)
            throws BGException, BGMessageException;

    /**
     * Удаляет тип платежа
     * @param paymentTypeId - id типа платежа, который требуется удалить
     * @throws BGException
     */
    int paymentTypeDelete( @WebParam(name = "paymentTypeId") int paymentTypeId)
            throws BGException, BGMessageException;

    /**
     * Перемещает тип платежа
     * @param pid - требуемый тип платежей
     * @param idList - список типов платежей, которые сделают родительскими для pid
     * @throws BGException
     */
    void paymentTypeMove( @WebParam(name = "paymentTypeId") int pid, @WebParam(name = "idList") List<Integer> idList)
            throws BGException;
}
