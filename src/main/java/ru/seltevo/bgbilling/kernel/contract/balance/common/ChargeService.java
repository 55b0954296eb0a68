package ru.seltevo.bgbilling.kernel.contract.balance.common;

import java.math.BigDecimal;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.common.model.Period;

/**
 * Web service for charges and charge types; XmlSeeAlso makes ChargeType known to the binding so it
 * can be carried by the endpoint.
 */
@WebService
@XmlSeeAlso(ChargeType.class)
public interface ChargeService
{

    /**
     * Возвращает начисление по его идентификатору
     * @param chargeId - идентификатор начисления
     * @throws BGException
     */
    Charge chargeGet( @WebParam(name = "chargeId") int chargeId)
            throws BGException;

    /**
     * Возвращает список начислений
     * @param contractId - id договора
     * @param type - тип списка
     * @param period - период
     * @param members - запрашиваемые колонки ресурсов
     * @param holderTotalSum - ссылка на общую сумму
     * @throws BGException
     */
    List<Charge> chargeList( @WebParam(name = "contractId") int contractId, @WebParam(name = "type") int type, @WebParam(name = "period") Period period,
            @WebParam(name = "members") int members, @WebParam(name = "holderTotalSum", mode = WebParam.Mode.OUT) Holder<BigDecimal> holderTotalSum)
            throws BGException;

    /**
     * Возвращает список распределений начисления
     * @param contractId - id договора
     * @param type - тип списка
     * @param period - период
     * @param members - запрашиваемые колонки ресурсов
     * @param holderTotalSum - ссылка на общую сумму
     * @throws BGException
     */
    List<Charge> paybackList( @WebParam(name = "contractId") int contractId, @WebParam(name = "type") int type, @WebParam(name = "period") Period period,
            @WebParam(name = "members") int members, @WebParam(name = "holderTotalSum", mode = WebParam.Mode.OUT) Holder<BigDecimal> holderTotalSum)
            throws BGException;

    /**
     * Возвращает тип расхода по его идентификатору
     * @throws BGException
     */
    ChargeType chargeTypeGet( @WebParam(name = "chargeTypeId") int chargeTypeId)
            throws BGException;

    /**
     * Возвращает список всех типов расходов
     * @throws BGException
     */
    List<ChargeType> chargeTypeList( @WebParam(name = "editable") Integer editable, @WebParam(name = "type") Integer type, @WebParam(name = "isPayback") Boolean isPayback)
            throws BGException;

    /**
     * Возвращает дерево расхода
     * @throws BGException
     */
    PaymentTypeItem chargeTypeTree( @WebParam(name = "editable") int editable, @WebParam(name = "isPayback") boolean isPayback, @WebParam(name = "showEmptyRoot") boolean showEmptyRoot)
            throws BGException;

    /**
     * Перемещает тип расхода
     * @param chargeTypeId - требуемый тип расходов
     * @param idList - список типов расходов, которые сделают родительскими для chargeTypeId
     * @throws BGException
     */
    void chargeTypeMove( @WebParam(name = "chargeTypeId") int chargeTypeId, @WebParam(name = "idList") List<Integer> idList)
            throws BGException;

    /**
     * Изменяет тип расхода
     * @throws BGException
     */
    int chargeTypeUpdate( @WebParam(name = "chargeType") ChargeType chargeType)
            throws BGException, BGMessageException;

    /**
     * Удаляет тип расхода
     * @param chargeTypeId - id типа расхода, который требуется удалить
     * @throws BGException
     */
    int chargeTypeDelete( @WebParam(name = "chargeTypeId") int chargeTypeId)
            throws BGException, BGMessageException;

    /**
     * Deletes a charge by id; BGMessageException carries a message for the user when deletion is
     * refused.
     */
    int chargeDelete( @WebParam(name = "chargeId") int chargeId)
            throws BGException, BGMessageException;

    /**
     * Изменяет или создает расход
     * @param charge - расход
     */
    int chargeUpdate( @WebParam(name = "charge") Charge charge)
            throws BGException, BGMessageException;
}
