package ru.seltevo.bgbilling.kernel.contract.balance.common;

import java.math.BigDecimal;
import java.util.List;

import javax.activation.DataHandler;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDetailItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.common.model.Period;

/**
 * Web service over a contract's balance: the detailed movement list, monthly balance values and
 * accrual records.
 */
@WebService
public interface BalanceService
{

    /**
     * Returns balance movements for the contract within the period; each item carries its type,
     * date and signed sum.
     */
    List<BalanceDetailItem> balanceDetailList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period, @WebParam(name = "available") boolean available)
            throws BGException;

    /**
     * Возвращает список значений баланса по договору за период
     * @param contractId - id договора
     * @param period - период
     * @throws BGException
     */
    List<ContractBalance> contractBalanceList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period)
            throws BGException;

    /**
     * Возвращает список начислений
     * @param contractId - id договора
     * @param period - период
     * @param members - запрашиваемые колонки ресурсов
     * @param holderTotalSum - ссылка на общую сумму
     * @throws BGException
     */
    List<ContractAccount> contractAccountList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period,
            @WebParam(name = "members") int members, @WebParam(name = "holderTotalSum", mode = WebParam.Mode.OUT) Holder<BigDecimal> holderTotalSum)
            throws BGException;

    /**
     * Возвращает значение баланса по договору за период (год, месяц)
     * @param contractId - id договора
     * @param year - значение года
     * @param month - значение месяца
     * @throws BGException
     */
    ContractBalance contractBalanceGet( @WebParam(name = "contractId") int contractId, @WebParam(name = "year") int year, @WebParam(name = "month") int month)
            throws BGException;

    /**
     * Sends balance data for contract cid over the period to the given address; the result reports
     * the outcome.
     */
    boolean sendEmail( @WebParam(name = "email") String email, @WebParam(name = "type") String type, @WebParam(name = "mode") int mode, @WebParam(name = "cid") int cid,
            @WebParam(name = "period") Period period)
            throws BGException;

    /**
     * Returns the same data as sendEmail through the OUT holder as a binary attachment instead of
     * sending it.
     */
    void getDataSource( @WebParam(name = "type") String type, @WebParam(name = "mode") int mode, @WebParam(name = "cid") int cid, @WebParam(name = "period") Period period,
            @WebParam(name = "data", mode = WebParam.Mode.OUT) @XmlMimeType("application/octet-stream") Holder<DataHandler> data)
            throws BGException;
}
