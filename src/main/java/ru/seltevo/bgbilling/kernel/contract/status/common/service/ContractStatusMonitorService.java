/*
 * Web service for the debtor monitor. A client first calls createBalanceDump; contractSearch then
 * filters contracts against that dump and returns a page of MonitorStatusResult rows.
 * getStatusList supplies the statuses, and changeContractStatus applies one of them to many
 * contracts at once. Every method may fail with BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Монитор должников: срез балансов, поиск договоров по статусу/сальдо и массовая смена статуса.
 */
@WebService
@XmlSeeAlso( { MonitorStatusResult.class } )
public interface ContractStatusMonitorService
{
	/**
	 * Делает срез балансов (contract_status_balance_dump); без него (или если он старше суток) поиск не работает.
	 */
	void createBalanceDump()
		throws BGException;

	// The WebParam names fix the parameter names on the wire, so renaming a Java parameter is
	// harmless but changing a name attribute breaks clients. saldoFrom and saldoTo travel as
	// strings while saldoAcconuntsMore is a BigDecimal; group, notGroup and
	// serviceAccountMaxServices are sets of integer ids, and page selects which slice of the
	// result comes back.
	SearchResult<MonitorStatusResult> contractSearch( @WebParam(name = "mode") int mode, @WebParam(name = "statusPeriod") int statusPeriod,
			@WebParam(name = "statusPeriodUnit") String statusPeriodUnit, @WebParam(name = "group") Set<Integer> group,
			@WebParam(name = "notGroup") Set<Integer> notGroup, @WebParam(name = "status") String status,
			@WebParam(name = "saldoFrom") String saldoFrom, @WebParam(name = "saldoTo") String saldoTo, @WebParam(name = "sort") String sort,
			@WebParam(name = "subContract") int subContract, @WebParam(name = "page") Page page,
			@WebParam(name = "saldoAccountMonths") int saldoAccountMonths, @WebParam(name = "saldoAcconuntsMore") BigDecimal saldoAcconuntsMore,
			@WebParam(name = "serviceAccountMaxServices") Set<Integer> serviceAccountMaxServices,
			@WebParam(name = "serviceMaxVal") float serviceMaxVal, @WebParam(name = "balanceLimit") int balanceLimit,
			@WebParam(name = "balancePrevLimit") int balancePrevLimit )
		throws BGException;

	// onlyManual narrows the returned status list; false asks for the full list.
	List<Status> getStatusList( @WebParam(name = "onlyManual") boolean onlyManual )
		throws BGException;

	// Applies the one statusId, period and comment to every id in cids in a single call.
	void changeContractStatus( @WebParam(name = "cids") int[] cids, @WebParam(name = "statusId") int statusId,
			@WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "comment") String comment )
		throws BGException;
}
